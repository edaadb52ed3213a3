/*
 * Connects the Spark rewrite-position-delete-files operation to the shared factory base. The
 * factory gives its command name, and it builds one operation per table from the parameters,
 * engine config and registry that the base class holds. Both the allowed parameter set and the
 * reported result metrics come from static members of the operation class, so the factory and the
 * operation cannot disagree about them.
 */
package ru.valvario.catalog.engine.spark.operation;

import static ru.valvario.catalog.engine.spark.SparkMaintenanceConstants.REWRITE_POSITION_DELETE_FILES;

import java.util.Collection;
import java.util.Map;

import ru.valvario.catalog.engine.spark.CatalogSparkEngineConfig;
import ru.valvario.catalog.spi.computeengine.CatalogComputeEngineOperation;
import ru.valvario.catalog.spi.computeengine.CatalogTable;
import ru.valvario.catalog.spi.model.ComputeEngineOperationParameterType;
import ru.valvario.catalog.spi.service.CatalogPluginServiceRegistry;

public class CatalogSparkRewritePositionDeleteFilesOperationFactory extends AbstractCatalogSparkOperationFactory {
    /**
     * The arguments are in a different order from the superclass constructor, which validates the
     * parameters.
     */
    public CatalogSparkRewritePositionDeleteFilesOperationFactory(CatalogSparkEngineConfig engineConfig,
                                                                  Map<String, String> operationParameters,
                                                                  CatalogPluginServiceRegistry registry) {
        super(engineConfig, registry, operationParameters);
    }

    /**
     * The catalog also identifies this factory's operations by this name.
     */
    @Override
    public String name() {
        // The same constant is the command the operation launches.
        return REWRITE_POSITION_DELETE_FILES;
    }

    @Override
    public CatalogComputeEngineOperation createTableOperation(CatalogTable table) {
        // Each call builds a fresh operation for the given table. All of them share the factory's
        // one parameter map, config and registry.
        return new CatalogSparkRewritePositionDeleteFilesOperation(table, operationParameters, engineConfig, registry);
    }

    @Override
    protected Collection<String> exposedResultMetrics() {
        // Only these keys of the operation's result are exposed as metrics.
        return CatalogSparkRewritePositionDeleteFilesOperation.RESULT_KEYS;
    }

    @Override
    protected Map<String, ComputeEngineOperationParameterType> supportedParametersMap() {
        // The base class checks the operation parameters against this map of names to types.
        return CatalogSparkRewritePositionDeleteFilesOperation.SUPPORTED_PARAMETERS;
    }
}
