/*
 * Runs an orphan-file removal job through the launcher and reports one "deleted-files" count. The
 * parameters pass through untouched after the factory checks them against SUPPORTED_PARAMETERS,
 * and the returned values are summed into one number.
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

public class CatalogSparkRemoveOrphanFilesOperation extends AbstractCatalogSparkEngineOperation {

    /**
     * Single metric exposed; the factory builds its aggregator from this set.
     */
    public static final Set<String> RESULT_KEYS = Set.of("deleted-files");
    /**
     * Maps each accepted parameter name to the type its value is validated as.
     */
    public static final Map<String, ComputeEngineOperationParameterType> SUPPORTED_PARAMETERS = ImmutableMap.<String, ComputeEngineOperationParameterType>builder()
            .put("older-than", INT)
            .put("dry-run", BOOL)
            .put("max-concurrent-deletes", INT)
            .buildOrThrow();
    /**
     * Public, so the factory's name() reuses it and the registered name matches the launched
     * command.
     */
    public static final String OPERATION_NAME = "remove-orphan-files";
    public CatalogSparkRemoveOrphanFilesOperation(CatalogTable table, Map<String, String> params,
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
        Map<String, Number> result = launcher.launch(operationId,OPERATION_NAME, catalogName, fullTableName, params);
        // Adds every returned value by intValue regardless of key. Example: {a: 4, b: 1} gives 5;
        // an empty map gives 0. An int sum past Integer.MAX_VALUE wraps.
        int deletedFiles = result.values().stream().map(Number::intValue).reduce(0, Integer::sum);
        return ImmutableMap.of("deleted-files", String.valueOf(deletedFiles));
    }
}
