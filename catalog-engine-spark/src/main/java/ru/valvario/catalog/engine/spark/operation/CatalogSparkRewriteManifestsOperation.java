/*
 * Runs an Iceberg manifest rewrite through the launcher and reports the rewritten and added
 * manifest counts. The parameters pass through unchanged; SUPPORTED_PARAMETERS lists the one
 * accepted option and its type. The returned metrics are filtered to RESULT_KEYS and turned into
 * strings key by key, with no summing.
 */
package ru.valvario.catalog.engine.spark.operation;

import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import ru.valvario.catalog.engine.spark.CatalogSparkEngineConfig;
import ru.valvario.catalog.engine.spark.launch.AbstractSparkLauncher;
import ru.valvario.catalog.spi.computeengine.CatalogTable;
import ru.valvario.catalog.spi.model.ComputeEngineOperationParameterType;
import ru.valvario.catalog.spi.service.CatalogPluginServiceRegistry;

import static ru.valvario.catalog.spi.model.ComputeEngineOperationParameterType.BOOL;

public class CatalogSparkRewriteManifestsOperation extends AbstractCatalogSparkEngineOperation {
    /**
     * Together with the next constant, these form RESULT_KEYS, which filters the launcher output.
     */
    private static final String REWRITTEN_MANIFESTS_COUNT = "rewritten-manifests-count";
    private static final String ADDED_MANIFESTS_COUNT = "added-manifests-count";
    /**
     * Only "use-caching" is accepted, validated as a boolean.
     */
    public static final Map<String, ComputeEngineOperationParameterType> SUPPORTED_PARAMETERS = ImmutableMap.<String, ComputeEngineOperationParameterType>builder()
            .put("use-caching", BOOL)
            .buildOrThrow();
    /**
     * Command name passed to the launcher.
     */
    private static final String OPERATION_NAME = "rewrite-manifests";
    /**
     * Keys kept from the launcher output; any other returned key is discarded.
     */
    public static final Set<String> RESULT_KEYS = Set.of(
            REWRITTEN_MANIFESTS_COUNT,
            ADDED_MANIFESTS_COUNT
    );

    public CatalogSparkRewriteManifestsOperation(CatalogTable table, Map<String, String> params,
                                                 CatalogSparkEngineConfig engineConfig,
                                                 CatalogPluginServiceRegistry registry) {
        super(table, params, engineConfig, registry);
    }

    @Override
    public final Map<String, String> execute(
            UUID operationId,
            AbstractSparkLauncher launcher,
            String catalogName,
            String fullTableName) {
        // Example: {"rewritten-manifests-count": 6, "added-manifests-count": 2, "y": 1} becomes
        // {"rewritten-manifests-count": "6", "added-manifests-count": "2"}. A missing metric stays
        // absent instead of becoming "0", and an empty launcher result gives an empty map.
        Map<String, Number> result = launcher.launch(operationId, OPERATION_NAME, catalogName, fullTableName, params);
        //filter to keep only required properties
        return result.entrySet()
                .stream()
                .filter(entry -> RESULT_KEYS.contains(entry.getKey()))
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> String.valueOf(entry.getValue())));
    }
}
