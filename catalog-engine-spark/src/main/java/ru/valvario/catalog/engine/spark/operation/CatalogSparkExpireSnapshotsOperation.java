/*
 * Runs an Iceberg snapshot-expiry job through the launcher and reports a single count. The
 * parameters are forwarded untouched, and SUPPORTED_PARAMETERS is what the factory checks them
 * against. The launcher returns named numbers, and every value is summed into one "deleted-files"
 * figure.
 */
package ru.valvario.catalog.engine.spark.operation;

import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import ru.valvario.catalog.engine.spark.CatalogSparkEngineConfig;
import ru.valvario.catalog.engine.spark.launch.AbstractSparkLauncher;
import ru.valvario.catalog.spi.computeengine.CatalogTable;
import ru.valvario.catalog.spi.model.ComputeEngineOperationParameterType;
import ru.valvario.catalog.spi.service.CatalogPluginServiceRegistry;

import static ru.valvario.catalog.spi.model.ComputeEngineOperationParameterType.BOOL;
import static ru.valvario.catalog.spi.model.ComputeEngineOperationParameterType.INT;

public class CatalogSparkExpireSnapshotsOperation extends AbstractCatalogSparkEngineOperation {
    /**
     * Only metric this operation reports; the factory registers an accumulator for it.
     */
    public static final Set<String> RESULT_KEYS = Set.of("deleted-files");
    /**
     * Maps each accepted parameter name to the type its value is validated as.
     */
    public static final Map<String, ComputeEngineOperationParameterType> SUPPORTED_PARAMETERS = ImmutableMap.<String, ComputeEngineOperationParameterType>builder()
            .put("older-than", INT)
            .put("retain-last", INT)
            .put("max-concurrent-deletes", INT)
            .put("clean-expired-metadata", BOOL)
            .buildOrThrow();
    /**
     * Command name sent to the launcher; the factory's name() repeats it as a separate literal.
     */
    private static final String OPERATION_NAME = "expire-snapshots";

    public CatalogSparkExpireSnapshotsOperation(CatalogTable table, Map<String, String> params,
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
        Map<String, Number> result = launcher.launch(operationId, OPERATION_NAME, catalogName, fullTableName, params);
        // Sums every returned value whatever its key, each truncated by intValue. Example: {a: 3,
        // b: 2.9} gives 3 + 2 = 5, and an empty result gives 0. A total past Integer.MAX_VALUE
        // wraps around, as int arithmetic does.
        int deletedFiles = result.values().stream().map(Number::intValue).reduce(0, Integer::sum);
        return ImmutableMap.of("deleted-files", String.valueOf(deletedFiles));
    }
}
