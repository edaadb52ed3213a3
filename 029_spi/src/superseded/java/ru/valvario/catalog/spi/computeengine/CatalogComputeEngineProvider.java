/*
 * Declares a plugin provider for one compute engine type. It creates engines from a plugin context
 * and a config map. It may also expose plugin metadata, supported operations, localized label
 * bundles and property keys to redact, and each of these defaults to empty. The static helper
 * builds operation metadata whose descriptions are read from a resource bundle under keys built
 * from the engine type, the operation name and the parameter names.
 */
package ru.valvario.catalog.spi.computeengine;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;

import ru.valvario.catalog.spi.CatalogPluginContext;
import ru.valvario.catalog.spi.model.ComputeEngineOperationMetadata;
import ru.valvario.catalog.spi.model.ComputeEngineOperationParameterMetadata;
import ru.valvario.catalog.spi.model.ComputeEngineOperationParameterType;
import ru.valvario.catalog.spi.model.PluginMetadata;

public interface CatalogComputeEngineProvider {

    CatalogComputeEngineType getComputeEngineType();

    default Optional<PluginMetadata> metadata() {
        return Optional.empty();
    }

    default List<ComputeEngineOperationMetadata> supportedOperations() {
        return List.of();
    }

    default Map<Locale, ResourceBundle> labels() {
        return Map.of();
    }

    CatalogComputeEngine createComputeEngine(CatalogPluginContext pluginContext, Map<String, String> config);

    default Set<String> redactedPropertyKeys() {
        return Set.of();
    }

    /**
     * With engine type "spark", operation "expire" and parameter "older-than", the keys are
     * "engine.spark.expire.parameter.older-than.description" and
     * "engine.spark.expire.description". ResourceBundle.getString throws MissingResourceException
     * when a key is absent, so the bundle needs an entry for every parameter and for the
     * operation. Both the key and the resolved text are stored. Parameters keep the entry order of
     * the map.
     */
    static ComputeEngineOperationMetadata operationMetadata(
            ResourceBundle resourceBundle, String engineType, String operationName,
            Map<String, ComputeEngineOperationParameterType> parameterTypes) {
        List<ComputeEngineOperationParameterMetadata> parameters = parameterTypes.entrySet().stream()
                .map(parameter -> {
                    String parameterName = parameter.getKey();
                    String parameterDescriptionLabel =
                            String.format("engine.%s.%s.parameter.%s.description", engineType, operationName, parameterName);
                    return ComputeEngineOperationParameterMetadata.newBuilder()
                            .setName(parameterName)
                            .setType(parameter.getValue())
                            .setDescription(resourceBundle.getString(parameterDescriptionLabel))
                            .setDescriptionLabel(parameterDescriptionLabel)
                            .build();
                })
                .toList();
        String operationDescriptionLabel =
                String.format("engine.%s.%s.description", engineType, operationName);
        return ComputeEngineOperationMetadata.newBuilder()
                .setName(operationName)
                .setDescription(resourceBundle.getString(operationDescriptionLabel))
                .setDescriptionLabel(operationDescriptionLabel)
                .setParameters(parameters)
                .build();
    }
}
