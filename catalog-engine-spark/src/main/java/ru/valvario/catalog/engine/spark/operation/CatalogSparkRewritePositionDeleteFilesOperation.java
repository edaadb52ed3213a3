/*
 * Runs the rewrite-position-delete-files maintenance command for one table through a Spark
 * launcher and reduces its output to string counters. SUPPORTED_PARAMETERS declares which options
 * the command takes and their types, and RESULT_KEYS names the counters kept. Both are public
 * statics, so the matching factory can expose the same lists. The parameter map given at
 * construction is passed to the launcher unchanged on each execute.
 */
package ru.valvario.catalog.engine.spark.operation;

import static ru.valvario.catalog.engine.spark.SparkMaintenanceConstants.REWRITE_POSITION_DELETE_FILES;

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
import static ru.valvario.catalog.spi.model.ComputeEngineOperationParameterType.INT;
import static ru.valvario.catalog.spi.model.ComputeEngineOperationParameterType.LONG;
import static ru.valvario.catalog.spi.model.ComputeEngineOperationParameterType.STRING;

/**
 * Returns only the four RESULT_KEYS counters and drops anything else the launcher reports.
 */
public class CatalogSparkRewritePositionDeleteFilesOperation extends AbstractCatalogSparkEngineOperation {
    /**
     * Hyphenated result names; execute compares them exactly with the launcher's keys.
     */
    private static final String REWRITTEN_DELETE_FILES_COUNT = "rewritten-delete-files-count";
    private static final String ADDED_DELETE_FILES_COUNT = "added-delete-files-count";
    private static final String REWRITTEN_BYTES_COUNT = "rewritten-bytes-count";
    private static final String ADDED_BYTES_COUNT = "added-bytes-count";
    /**
     * The options the job's rewrite-position-delete-files command accepts. A duplicate key makes
     * buildOrThrow fail during class initialization.
     */
    public static final Map<String, ComputeEngineOperationParameterType> SUPPORTED_PARAMETERS = ImmutableMap.<String, ComputeEngineOperationParameterType>builder()
            .put("where", STRING)
            .put("max-concurrent-file-group-rewrites", INT)
            .put("partial-progress-enabled", BOOL)
            .put("partial-progress-max-commits", INT)
            .put("rewrite-job-order", STRING)
            .put("target-file-size-bytes", LONG)
            .put("min-file-size-bytes", LONG)
            .put("max-file-size-bytes", LONG)
            .put("min-input-files", INT)
            .put("rewrite-all", BOOL)
            .put("max-file-group-size-bytes", LONG)
            .put("max-files-to-rewrite", INT)
            .buildOrThrow();
    /**
     * The procedure's result columns, hyphenated by the job. They are both the filter in execute
     * and the metric names the factory sums.
     */
    public static final Set<String> RESULT_KEYS = Set.of(
            REWRITTEN_DELETE_FILES_COUNT,
            ADDED_DELETE_FILES_COUNT,
            REWRITTEN_BYTES_COUNT,
            ADDED_BYTES_COUNT
    );

    /**
     * Passes everything to the superclass, which holds the table, params, engine config and
     * registry used by execute.
     */
    public CatalogSparkRewritePositionDeleteFilesOperation(CatalogTable table, Map<String, String> params,
                                                           CatalogSparkEngineConfig engineConfig,
                                                           CatalogPluginServiceRegistry registry) {
        super(table, params, engineConfig, registry);
    }

    /**
     * Final, so a subclass cannot change the filter on the result keys. A launcher result of
     * {rewritten-delete-files-count=3, added-bytes-count=2048, other=1} becomes
     * {rewritten-delete-files-count="3", added-bytes-count="2048"}; a key the launcher leaves out
     * is missing from the result rather than set to zero.
     */
    @Override
    public final Map<String, String> execute(
            UUID operationId,
            AbstractSparkLauncher launcher,
            String catalogName,
            String fullTableName) {
        // The launcher returns numbers; each kept value is turned into text with String.valueOf,
        // so 3 becomes "3" and 2.5 becomes "2.5".
        Map<String, Number> result = launcher.launch(operationId, REWRITE_POSITION_DELETE_FILES, catalogName, fullTableName, params);
        //filter to keep only required properties
        return result.entrySet()
                .stream()
                .filter(entry -> RESULT_KEYS.contains(entry.getKey()))
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> String.valueOf(entry.getValue())));
    }
}
