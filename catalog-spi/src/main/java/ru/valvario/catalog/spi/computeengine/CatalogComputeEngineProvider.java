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

/**
 * A factory which creates a compute engine object.
 */
public interface CatalogComputeEngineProvider {
    /**
     * Get compute engine type.
     * @return compute engine type
     */
    CatalogComputeEngineType getComputeEngineType();

    /**
     * Get plugin metadata.
     * @return plugin metadata, empty if the provider publishes none
     */
    default Optional<PluginMetadata> metadata() {
        return Optional.empty();
    }

    /**
     * Get a list of supported operations.
     * @return a list of supported operations
     */
    default List<ComputeEngineOperationMetadata> supportedOperations() {
       // By default no operations are advertised.
       return List.of();
    }

    /**
     * Get labels for all property keys and all operations including parameters.
     * @return labels map
     */
    default Map<Locale, ResourceBundle> labels() {
        // By default no labels exist, so operationMetadata cannot be fed from this map.
        return Map.of();
    }

    /**
     * Create new compute engine instance.
     * @param pluginContext plugin context
     * @param engineConfig engine configuration
     * @return newly created compute engine
     */
    CatalogComputeEngine createComputeEngine(CatalogPluginContext pluginContext, Map<String, String> engineConfig);

    /**
     * Get a list of property keys which contain sensitive data and must be redacted if needed.
     * @return a list of property keys which contain sensitive data and must be redacted if needed
     */
    default Set<String> redactedPropertyKeys() {
        // By default no property is redacted.
        return Set.of();
    }


    /**
     * Fill out information about an operation.
     *
     * @param labels engine labels
     * @param engineType compute engine type
     * @param operationName operation name
     * @param parameters procedure parameters
     * @return operation metadata
     */
    static ComputeEngineOperationMetadata operationMetadata(
            ResourceBundle labels,
            String engineType,
            String operationName,
            Map<String, ComputeEngineOperationParameterType> parameters) {
        // Parameters are listed in the iteration order of the given map.
        var operationParameters = parameters
                .entrySet()
                .stream()
                .map(it -> {
                    var name = it.getKey();
                    // For example, engine type "p", operation "compact" and parameter "limit" give
                    // "engine.p.compact.parameter.limit.description". ResourceBundle.getString
                    // throws MissingResourceException when a key is absent, so every parameter
                    // needs this label.
                    var descriptionLabel = String.format("engine.%s.%s.parameter.%s.description", engineType, operationName, name);

                    return ComputeEngineOperationParameterMetadata
                            .newBuilder()
                            .setName(name)
                            .setType(it.getValue())
                            .setDescription(labels.getString(descriptionLabel))
                            .setDescriptionLabel(descriptionLabel)
                            .build();
                })
                .toList();

        // For example, engine type "p" and operation "compact" give "engine.p.compact.description". The
        // key must exist in the bundle, or the lookup below throws.
        var operationDescriptionLabel = String.format("engine.%s.%s.description", engineType, operationName);

        // Both the text resolved from this bundle and the label key itself are stored.
        return ComputeEngineOperationMetadata
                .newBuilder()
                .setName(operationName)
                .setDescription(labels.getString(operationDescriptionLabel))
                .setDescriptionLabel(operationDescriptionLabel)
                .setParameters(operationParameters)
                .build();
    }
}
