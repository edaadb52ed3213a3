/*
 * Common base for factories of Spark maintenance operations. The constructor checks the given
 * operation parameters against the subclass's supported-parameter map, so an invalid parameter set
 * stops construction. Subclasses supply the name, the operation instance, the parameter types and
 * the metric names. The base turns those metric names into a summing result aggregator and limits
 * targets to Iceberg tables and materialized views.
 */
package ru.valvario.catalog.engine.spark.operation;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import ru.valvario.catalog.engine.spark.CatalogSparkEngineConfig;
import ru.valvario.catalog.spi.computeengine.CatalogComputeEngineOperationFactory;
import ru.valvario.catalog.spi.computeengine.CatalogComputeEngineOperationObjectType;
import ru.valvario.catalog.spi.computeengine.result.CompositeComputeEngineResultAggregator;
import ru.valvario.catalog.spi.computeengine.result.ComputeEngineResultAggregator;
import ru.valvario.catalog.spi.computeengine.result.LongAccumulator;
import ru.valvario.catalog.spi.model.ComputeEngineOperationParameterType;
import ru.valvario.catalog.spi.service.CatalogPluginServiceRegistry;

public abstract class AbstractCatalogSparkOperationFactory implements CatalogComputeEngineOperationFactory {

    /**
     * Object types every factory here accepts unless a subclass overrides supportedObjectTypes.
     */
    final static Set<CatalogComputeEngineOperationObjectType> TABLE_AND_MATERIALIZED_VIEW =
            Set.of(
                    CatalogComputeEngineOperationObjectType.ICEBERG_TABLE,
                    CatalogComputeEngineOperationObjectType.ICEBERG_VALVARIO_MATERIALIZED_VIEW
            );

    protected final CatalogSparkEngineConfig engineConfig;
    protected final CatalogPluginServiceRegistry registry;
    /**
     * Parameters validated once at construction and then shared by every operation this factory
     * creates.
     */
    protected final Map<String, String> operationParameters;

    public AbstractCatalogSparkOperationFactory(CatalogSparkEngineConfig engineConfig,
                                                CatalogPluginServiceRegistry registry,
                                                Map<String, String> operationParameters) {
        this.engineConfig = engineConfig;
        this.registry = registry;
        this.operationParameters = operationParameters;

        // supportedParametersMap runs during super construction, before subclass fields are set,
        // so overrides must not depend on instance state; the shown subclasses return static
        // constants.
        CatalogComputeEngineOperationFactory.validateOperationParameters(supportedParametersMap(), operationParameters);
    }

    public Set<CatalogComputeEngineOperationObjectType> supportedObjectTypes() {
        return TABLE_AND_MATERIALIZED_VIEW;
    }

    protected abstract Map<String, ComputeEngineOperationParameterType> supportedParametersMap();

    /**
     * Always false, and final so no subclass can change it; operations here receive only catalog
     * and table names.
     */
    @Override
    public final boolean loadTable() {
        return false;
    }

    @Override
    public final ComputeEngineResultAggregator createResultAggregator() {
        // every exposed metric is summed in a LongAccumulator
        CompositeComputeEngineResultAggregator.Builder builder = CompositeComputeEngineResultAggregator.newBuilder();
        exposedResultMetrics().forEach(s -> builder.add(s, new LongAccumulator()));
        return builder.build();
    }

    /**
     * Subclasses return their operation's RESULT_KEYS, the same keys that operation's execute
     * reports.
     */
    protected abstract Collection<String> exposedResultMetrics();

}
