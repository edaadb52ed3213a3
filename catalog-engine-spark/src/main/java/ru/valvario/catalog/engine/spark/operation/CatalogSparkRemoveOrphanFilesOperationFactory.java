/*
 * Creates orphan-file removal operations for single tables and gives each one the factory's
 * config, registry and validated parameters. Its name, parameter types and metric names all come
 * from the operation's constants.
 */
package ru.valvario.catalog.engine.spark.operation;

import java.util.Collection;
import java.util.Map;

import ru.valvario.catalog.engine.spark.CatalogSparkEngineConfig;
import ru.valvario.catalog.spi.computeengine.CatalogComputeEngineOperation;
import ru.valvario.catalog.spi.computeengine.CatalogTable;
import ru.valvario.catalog.spi.model.ComputeEngineOperationParameterType;
import ru.valvario.catalog.spi.service.CatalogPluginServiceRegistry;

public class CatalogSparkRemoveOrphanFilesOperationFactory extends AbstractCatalogSparkOperationFactory {
    /**
     * Takes the parameters before the registry, unlike the base constructor, so the super call
     * reorders the arguments.
     */
    public CatalogSparkRemoveOrphanFilesOperationFactory(CatalogSparkEngineConfig engineConfig,
                                                         Map<String, String> operationParameters,
                                                         CatalogPluginServiceRegistry registry) {
        super(engineConfig, registry, operationParameters);
    }

    @Override
    public String name() {
        // Taken from the operation's constant, so the factory name and the launched command stay
        // the same.
        return CatalogSparkRemoveOrphanFilesOperation.OPERATION_NAME;
    }

    @Override
    public CatalogComputeEngineOperation createTableOperation(CatalogTable table) {
        // A new operation per table; all of them share one parameter map.
        return new CatalogSparkRemoveOrphanFilesOperation(table, operationParameters, engineConfig, registry);
    }

    @Override
    protected Collection<String> exposedResultMetrics() {
        return CatalogSparkRemoveOrphanFilesOperation.RESULT_KEYS;
    }

    @Override
    protected Map<String, ComputeEngineOperationParameterType> supportedParametersMap() {
        return CatalogSparkRemoveOrphanFilesOperation.SUPPORTED_PARAMETERS;
    }
}
