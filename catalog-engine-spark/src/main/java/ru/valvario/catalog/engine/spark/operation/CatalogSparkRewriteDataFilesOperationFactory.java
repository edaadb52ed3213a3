/*
 * Creates data-file rewrite operations for single tables and gives each one the factory's config,
 * registry and validated parameters. The parameter types and metric names come from the
 * operation's static constants.
 */
package ru.valvario.catalog.engine.spark.operation;

import java.util.Collection;
import java.util.Map;

import ru.valvario.catalog.engine.spark.CatalogSparkEngineConfig;
import ru.valvario.catalog.spi.computeengine.CatalogComputeEngineOperation;
import ru.valvario.catalog.spi.computeengine.CatalogTable;
import ru.valvario.catalog.spi.model.ComputeEngineOperationParameterType;
import ru.valvario.catalog.spi.service.CatalogPluginServiceRegistry;

public class CatalogSparkRewriteDataFilesOperationFactory extends AbstractCatalogSparkOperationFactory {
    /**
     * Takes the parameters before the registry, unlike the base constructor, so the super call
     * reorders the arguments.
     */
    public CatalogSparkRewriteDataFilesOperationFactory(CatalogSparkEngineConfig engineConfig,
                                                        Map<String, String> operationParameters,
                                                        CatalogPluginServiceRegistry registry) {
        super(engineConfig, registry, operationParameters);
    }

    @Override
    public String name() {
        // Must equal the operation's private OPERATION_NAME literal; the two are not linked, so
        // change them together.
        return "rewrite-data-files";
    }

    @Override
    public CatalogComputeEngineOperation createTableOperation(CatalogTable table) {
        // A new operation per table; all of them share the same parameter map.
        return new CatalogSparkRewriteDataFilesOperation(table, operationParameters, engineConfig, registry);
    }

    @Override
    protected Collection<String> exposedResultMetrics() {
        return CatalogSparkRewriteDataFilesOperation.RESULT_KEYS;
    }

    @Override
    protected Map<String, ComputeEngineOperationParameterType> supportedParametersMap() {
        return CatalogSparkRewriteDataFilesOperation.SUPPORTED_PARAMETERS;
    }
}
