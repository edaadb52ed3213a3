/*
 * Builds refresh-materialized-view operations, one per view, all sharing the factory's Jdbi. The
 * factory accepts no parameters, narrows its object types to materialized views and collects the
 * updated-rows counts that the operations return.
 */
package ru.valvario.catalog.engine.valvario;

import java.util.Map;
import java.util.Set;

import org.jdbi.v3.core.Jdbi;

import ru.valvario.catalog.spi.computeengine.CatalogComputeEngineOperation;
import ru.valvario.catalog.spi.computeengine.CatalogComputeEngineOperationFactory;
import ru.valvario.catalog.spi.computeengine.CatalogComputeEngineOperationObjectType;
import ru.valvario.catalog.spi.computeengine.CatalogTable;
import ru.valvario.catalog.spi.computeengine.result.CompositeComputeEngineResultAggregator;
import ru.valvario.catalog.spi.computeengine.result.ComputeEngineResultAggregator;
import ru.valvario.catalog.spi.computeengine.result.LongAccumulator;

public class CatalogValvaRioRefreshMaterializedViewOperationFactory
        extends AbstractCatalogValvaRioOperationFactory
{
    static final String REFRESH_MATERIALIZED_VIEW = "refresh-materialized-view";

    public CatalogValvaRioRefreshMaterializedViewOperationFactory(Map<String, String> params, Jdbi jdbi)
    {
        // Result return is always switched on here, while the optimize factories take the flag
        // from their caller.
        super(jdbi, true);
        // The allowed set is empty, so every supplied parameter counts as extra.
        CatalogComputeEngineOperationFactory.validateNoExtraParameters(REFRESH_MATERIALIZED_VIEW, params, Set.of());
    }

    @Override
    public Set<CatalogComputeEngineOperationObjectType> supportedObjectTypes()
    {
        // Narrows the supported object types to the inherited MATERIALIZED_VIEW set.
        return MATERIALIZED_VIEW;
    }

    @Override
    public String name()
    {
        return REFRESH_MATERIALIZED_VIEW;
    }

    @Override
    public CatalogComputeEngineOperation createTableOperation(CatalogTable table)
    {
        return new CatalogValvaRioRefreshMaterializedViewOperation(jdbi, table);
    }

    @Override
    protected ComputeEngineResultAggregator doCreateResultAggregator()
    {
        // The key matches the one CatalogValvaRioRefreshMaterializedViewOperation puts in its
        // result map, so the LongAccumulator receives each view's count.
        return CompositeComputeEngineResultAggregator.newBuilder()
                .add("updated-rows", new LongAccumulator())
                .build();
    }
}
