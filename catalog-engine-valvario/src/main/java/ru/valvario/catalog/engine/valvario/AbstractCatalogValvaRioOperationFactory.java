/*
 * Shared base for the operation factories. It holds the JDBI instance that subclasses pass to
 * their operations and by default accepts Iceberg tables and Valvario materialized views.
 * loadTable is fixed to false for every subclass. Whether results are aggregated is decided at
 * construction: when resultReturnSupported is false, createResultAggregator returns a shared
 * aggregator that drops every result and reduces to an empty map, and the subclass's
 * doCreateResultAggregator is not called.
 */
package ru.valvario.catalog.engine.valvario;

import java.util.Map;
import java.util.Set;

import org.jdbi.v3.core.Jdbi;

import ru.valvario.catalog.spi.computeengine.CatalogComputeEngineOperationFactory;
import ru.valvario.catalog.spi.computeengine.CatalogComputeEngineOperationObjectType;
import ru.valvario.catalog.spi.computeengine.result.ComputeEngineResultAggregator;

import static ru.valvario.catalog.spi.computeengine.CatalogComputeEngineOperationObjectType.ICEBERG_VALVARIO_MATERIALIZED_VIEW;
import static ru.valvario.catalog.spi.computeengine.CatalogComputeEngineOperationObjectType.ICEBERG_TABLE;

public abstract class AbstractCatalogValvaRioOperationFactory
    implements CatalogComputeEngineOperationFactory
{
    static final Set<CatalogComputeEngineOperationObjectType> TABLE_AND_MATERIALIZED_VIEW = Set.of(ICEBERG_TABLE, ICEBERG_VALVARIO_MATERIALIZED_VIEW);
    static final Set<CatalogComputeEngineOperationObjectType> MATERIALIZED_VIEW = Set.of(ICEBERG_VALVARIO_MATERIALIZED_VIEW);
    /**
     * Holds no state, so this single instance is shared by every factory built without result
     * returning.
     */
    static final ComputeEngineResultAggregator NO_OP_AGGREGATOR = new ComputeEngineResultAggregator()
    {
        @Override
        public void addResult(Map<String, String> result) {}

        @Override
        public Map<String, String> reduce()
        {
            return Map.of();
        }
    };

    protected final Jdbi jdbi;
    private final boolean resultReturnSupported;

    public AbstractCatalogValvaRioOperationFactory(Jdbi jdbi, boolean resultReturnSupported)
    {
        this.jdbi = jdbi;
        this.resultReturnSupported = resultReturnSupported;
    }

    @Override
    public Set<CatalogComputeEngineOperationObjectType> supportedObjectTypes()
    {
        return TABLE_AND_MATERIALIZED_VIEW;
    }

    @Override
    public final boolean loadTable()
    {
        // Declared final so no subclass can report a different value.
        return false;
    }

    @Override
    public final ComputeEngineResultAggregator createResultAggregator()
    {
        return resultReturnSupported ? doCreateResultAggregator() : NO_OP_AGGREGATOR;
    }

    protected abstract ComputeEngineResultAggregator doCreateResultAggregator();
}
