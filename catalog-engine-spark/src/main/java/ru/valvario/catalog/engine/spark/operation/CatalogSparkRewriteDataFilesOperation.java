/*
 * Runs an Iceberg data-file rewrite through the launcher and reports four named counts. The
 * parameters are forwarded untouched, and SUPPORTED_PARAMETERS gives the type each one is
 * validated as. Unlike the delete operations, the returned metrics are not summed: each one is
 * kept under its own key, as a string. Keys the launcher returns outside RESULT_KEYS are dropped.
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
import static ru.valvario.catalog.spi.model.ComputeEngineOperationParameterType.DOUBLE;
import static ru.valvario.catalog.spi.model.ComputeEngineOperationParameterType.INT;
import static ru.valvario.catalog.spi.model.ComputeEngineOperationParameterType.LONG;
import static ru.valvario.catalog.spi.model.ComputeEngineOperationParameterType.STRING;

public class CatalogSparkRewriteDataFilesOperation extends AbstractCatalogSparkEngineOperation {
    /**
     * These four keys form RESULT_KEYS, which both filters the launcher output and names the
     * factory's accumulators.
     */
    private static final String REWRITTEN_DATA_FILES_COUNT = "rewritten-data-files-count";
    private static final String ADDED_DATA_FILES_COUNT = "added-data-files-count";
    private static final String REWRITTEN_BYTES_COUNT = "rewritten-bytes-count";
    private static final String FAILED_DATA_FILES_COUNT = "failed-data-files-count";
    private static final String OPERATION_NAME = "rewrite-data-files";
    /**
     * Maps each accepted parameter name to its validation type; this class only declares the names
     * and passes the values on.
     */
    public static final Map<String, ComputeEngineOperationParameterType> SUPPORTED_PARAMETERS = ImmutableMap.<String, ComputeEngineOperationParameterType>builder()
            .put("strategy", STRING)
            .put("sort-order", STRING)
            .put("where", STRING)
            .put("max-concurrent-file-group-rewrites", INT)
            .put("partial-progress-enabled", BOOL)
            .put("partial-progress-max-commits", INT)
            .put("partial-progress-max-failed-commits", INT)
            .put("use-starting-sequence-number", BOOL)
            .put("rewrite-job-order", STRING)
            .put("target-file-size-bytes", LONG)
            .put("min-file-size-bytes", LONG)
            .put("max-file-size-bytes", LONG)
            .put("min-input-files", INT)
            .put("rewrite-all", BOOL)
            .put("max-file-group-size-bytes", LONG)
            .put("delete-file-threshold", LONG)
            .put("delete-ratio-threshold", DOUBLE)
            .put("output-spec-id", INT)
            .put("remove-dangling-deletes", BOOL)
            .buildOrThrow();
    /**
     * Metrics kept from the launcher output and exposed by the factory; renaming one changes both.
     */
    public static final Set<String> RESULT_KEYS = Set.of(
            REWRITTEN_DATA_FILES_COUNT,
            ADDED_DATA_FILES_COUNT,
            REWRITTEN_BYTES_COUNT,
            FAILED_DATA_FILES_COUNT
    );

    public CatalogSparkRewriteDataFilesOperation(CatalogTable table, Map<String, String> params,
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
        // Example: {"rewritten-data-files-count": 4, "rewritten-bytes-count": 1024, "x": 7}
        // becomes {"rewritten-data-files-count": "4", "rewritten-bytes-count": "1024"}. A metric
        // the launcher omits is left out rather than set to "0". Values are turned into strings
        // with String.valueOf, so a Double prints in Java's double format.
        Map<String, Number> result = launcher.launch(operationId, OPERATION_NAME, catalogName, fullTableName, params);
        //filter to keep only required properties
        return result.entrySet()
                .stream()
                .filter(entry -> RESULT_KEYS.contains(entry.getKey()))
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> String.valueOf(entry.getValue())));
    }
}
