/*
 * Defines the plug-in contract through which a compute engine type reports its type, its
 * operations and its localized labels, and creates engine instances from a plug-in context and
 * string properties. Implementations must supply the type and the factory method. Operations and
 * labels fall back to empty immutable collections. The static helper turns a resource bundle and a
 * map of parameter names to types into operation metadata, storing each looked-up text together
 * with the key it came from.
 */
package ru.valvario.catalog.spi.computeengine;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import ru.valvario.catalog.spi.CatalogPluginContext;
import ru.valvario.catalog.spi.model.ComputeEngineOperationMetadata;
import ru.valvario.catalog.spi.model.ComputeEngineOperationParameterMetadata;
import ru.valvario.catalog.spi.model.ComputeEngineOperationParameterType;

public interface CatalogComputeEngineProvider {

	CatalogComputeEngineType getComputeEngineType();

	/**
	 * Unless overridden, returns an empty immutable list, so the engine reports no operations at
	 * all.
	 */
	default List<ComputeEngineOperationMetadata> supportedOperations() {
		return List.of();
	}

	default Map<Locale, ResourceBundle> labels() {
		return Map.of();
	}

	CatalogComputeEngine createComputeEngine(CatalogPluginContext context, Map<String, String> properties);

	// Builds operation metadata, resolving descriptions from the bundle by "engine.<type>.<operation>..." label keys
	static ComputeEngineOperationMetadata operationMetadata(
		ResourceBundle resourceBundle, String engineType, String operationName,
		Map<String, ComputeEngineOperationParameterType> parameterTypes
	) {
		// Parameters come out in the iteration order of the given map's entry set, so pass an
		// ordered map when a stable order matters; toList yields an unmodifiable list.
		List<ComputeEngineOperationParameterMetadata> parameters = parameterTypes.entrySet().stream()
			.map(parameter -> {
				String parameterName = parameter.getKey();
				// For engine "demo", operation "rewrite" and parameter "limit" the key is
				// engine.demo.rewrite.parameter.limit.description; a null part is formatted as the
				// text null.
				String parameterDescriptionLabel = String.format(
					"engine.%s.%s.parameter.%s.description", engineType, operationName, parameterName
				);
				// getString throws MissingResourceException when the bundle lacks a key, so one
				// missing parameter description fails the whole call and no metadata is returned.
				return ComputeEngineOperationParameterMetadata.newBuilder()
					.setName(parameterName)
					.setType(parameter.getValue())
					.setDescription(resourceBundle.getString(parameterDescriptionLabel))
					.setDescriptionLabel(parameterDescriptionLabel)
					.build();
			})
			.toList();
		// The same engine and operation give engine.demo.rewrite.description, which must also be
		// present in the bundle.
		String operationDescriptionLabel = String.format("engine.%s.%s.description", engineType, operationName);
		return ComputeEngineOperationMetadata.newBuilder()
			.setName(operationName)
			.setDescription(resourceBundle.getString(operationDescriptionLabel))
			.setDescriptionLabel(operationDescriptionLabel)
			.setParameters(parameters)
			.build();
	}
}
