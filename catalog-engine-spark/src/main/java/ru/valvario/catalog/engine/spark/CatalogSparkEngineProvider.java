/*
 * Describes and creates Spark compute engines. The constructor loads English and Russian label
 * bundles once. supportedOperations and metadata build their descriptions from the English bundle,
 * and labels hands out the whole map. createComputeEngine validates the raw properties, wraps them
 * in a CatalogSparkEngineConfig and returns a CatalogSparkEngine bound to the context's service
 * registry.
 */
package ru.valvario.catalog.engine.spark;

import static ru.valvario.catalog.engine.spark.SparkMaintenanceConstants.REWRITE_DATA_FILES;
import static ru.valvario.catalog.engine.spark.SparkMaintenanceConstants.REWRITE_MANIFESTS;
import static ru.valvario.catalog.engine.spark.SparkMaintenanceConstants.REWRITE_POSITION_DELETE_FILES;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;

import ru.valvario.catalog.engine.spark.operation.CatalogSparkExpireSnapshotsOperation;
import ru.valvario.catalog.engine.spark.operation.CatalogSparkRemoveOrphanFilesOperation;
import ru.valvario.catalog.engine.spark.operation.CatalogSparkRewriteDataFilesOperation;
import ru.valvario.catalog.engine.spark.operation.CatalogSparkRewriteManifestsOperation;
import ru.valvario.catalog.engine.spark.operation.CatalogSparkRewritePositionDeleteFilesOperation;
import ru.valvario.catalog.spi.CatalogPlugin;
import ru.valvario.catalog.spi.CatalogPluginContext;
import ru.valvario.catalog.spi.computeengine.CatalogComputeEngine;
import ru.valvario.catalog.spi.computeengine.CatalogComputeEngineProvider;
import ru.valvario.catalog.spi.computeengine.CatalogComputeEngineType;
import ru.valvario.catalog.spi.model.ComputeEngineOperationMetadata;
import ru.valvario.catalog.spi.model.PluginCategory;
import ru.valvario.catalog.spi.model.PluginMetadata;

public class CatalogSparkEngineProvider implements CatalogComputeEngineProvider {

    /**
     * Maps each locale to its bundle; the map is unmodifiable after construction, so labels() can
     * return it directly without copying.
     */
    private final Map<Locale, ResourceBundle> labelBundles;

    /**
     * ResourceBundle.getBundle throws MissingResourceException if the i18n bundle cannot be found,
     * so a missing resource fails provider construction rather than a later lookup.
     */
    public CatalogSparkEngineProvider() {
        Map<Locale, ResourceBundle> labelBundles = new HashMap<>();
        for (Locale locale : List.of(Locale.ENGLISH, Locale.forLanguageTag("ru"))) {
            labelBundles.put(
                    locale,
                    ResourceBundle.getBundle("i18n/SparkEngineOperationMetadataBundle", locale));
        }
        this.labelBundles = Collections.unmodifiableMap(labelBundles);
    }

    /**
     * Lists the five operations that CatalogSparkEngine.createOperationFactory accepts, each
     * paired with the parameter set its operation class declares; the names here and there must
     * match. The engine type is the enum name lowercased, that is "spark".
     */
    @Override
    public List<ComputeEngineOperationMetadata> supportedOperations() {
        var resourceBundle = labelBundles.get(Locale.ENGLISH);
        var engineType = CatalogComputeEngineType.SPARK.name().toLowerCase(Locale.ROOT);

        return List.of(
                CatalogComputeEngineProvider.operationMetadata(
                        resourceBundle, engineType, "expire-snapshots", CatalogSparkExpireSnapshotsOperation.SUPPORTED_PARAMETERS),
                CatalogComputeEngineProvider.operationMetadata(
                        resourceBundle, engineType, "remove-orphan-files", CatalogSparkRemoveOrphanFilesOperation.SUPPORTED_PARAMETERS),
                CatalogComputeEngineProvider.operationMetadata(
                        resourceBundle, engineType, REWRITE_DATA_FILES, CatalogSparkRewriteDataFilesOperation.SUPPORTED_PARAMETERS),
                CatalogComputeEngineProvider.operationMetadata(
                        resourceBundle, engineType, REWRITE_MANIFESTS, CatalogSparkRewriteManifestsOperation.SUPPORTED_PARAMETERS),
                CatalogComputeEngineProvider.operationMetadata(
                        resourceBundle, engineType, REWRITE_POSITION_DELETE_FILES, CatalogSparkRewritePositionDeleteFilesOperation.SUPPORTED_PARAMETERS));
    }

    /**
     * Advertises the three parameters from CatalogSparkEngineConfig, plus "spark.", the same
     * prefix getAdditionalSparkProperties uses to pick pass-through properties.
     */
    @Override
    public Optional<PluginMetadata> metadata() {
        var resourceBundle = labelBundles.get(Locale.ENGLISH);
        var pluginCategory = PluginCategory.COMPUTE_ENGINE;
        var pluginType = CatalogComputeEngineType.SPARK.name().toLowerCase(Locale.ENGLISH);

        var parameters = CatalogSparkEngineConfig.parametersMetadata(
                resourceBundle,
                pluginCategory,
                pluginType);

        return Optional.of(CatalogPlugin.pluginMetadata(resourceBundle, pluginCategory, pluginType, parameters, "spark."));
    }

    @Override
    public Map<Locale, ResourceBundle> labels() {
        return labelBundles;
    }

    @Override
    public CatalogComputeEngineType getComputeEngineType() {
        return CatalogComputeEngineType.SPARK;
    }

    /**
     * The input is copied into a mutable map, and null becomes an empty one, so validation never
     * sees null. An empty or null input fails the first check with Invalid properties:
     * "catalog.spark.master" cannot be empty, raised through the context's exception provider. The
     * config then takes its own immutable copy.
     */
    @Override
    public CatalogComputeEngine createComputeEngine(CatalogPluginContext catalogPluginContext, Map<String, String> engineProperties) {
        engineProperties = engineProperties != null ? new HashMap<>(engineProperties) : new HashMap<>();

        Optional<String> validationError = CatalogSparkEngineConfig.validateProperties(engineProperties);
        if (validationError.isPresent()) {
            throw catalogPluginContext.configExceptionProvider().apply("Invalid properties: " + validationError.get());
        }

        var engineConfig = new CatalogSparkEngineConfig(engineProperties);

        return new CatalogSparkEngine(
                engineConfig,
                catalogPluginContext.serviceRegistry());
    }
}
