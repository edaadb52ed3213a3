/*
 * Builds drop-extended-stats operations for the object types the base factory accepts, one
 * operation per table, all sharing the factory's JDBI instance. Parameters are validated in the
 * constructor against an empty set of allowed names, so a bad request fails before any operation
 * exists. When result returning is on, the aggregator tracks a "deleted-files" entry through a
 * LongAccumulator.
 */
package ru.valvario.catalog.engine.valvario;

import java.util.Map;
import java.util.Set;

import org.jdbi.v3.core.Jdbi;

import ru.valvario.catalog.spi.computeengine.CatalogComputeEngineOperation;
import ru.valvario.catalog.spi.computeengine.CatalogComputeEngineOperationFactory;
import ru.valvario.catalog.spi.computeengine.CatalogTable;
import ru.valvario.catalog.spi.computeengine.result.CompositeComputeEngineResultAggregator;
import ru.valvario.catalog.spi.computeengine.result.ComputeEngineResultAggregator;
import ru.valvario.catalog.spi.computeengine.result.LongAccumulator;

public class CatalogValvaRioDropExtendedStatsOperationFactory
    extends AbstractCatalogValvaRioOperationFactory
{
    /**
     * Same text the engine compares against, ignoring case, when it chooses this factory.
     */
    static final String DROP_EXTENDED_STATS = "drop-extended-stats";

    public CatalogValvaRioDropExtendedStatsOperationFactory(Map<String, String> params, Jdbi jdbi, boolean resultReturnSupported)
    {
        super(jdbi, resultReturnSupported);
        // Validation runs after super, so the JDBI instance is already stored when this check
        // fails.
        CatalogComputeEngineOperationFactory.validateNoExtraParameters(DROP_EXTENDED_STATS, params, Set.of());
    }

    @Override
    public String name()
    {
        return DROP_EXTENDED_STATS;
    }

    @Override
    public CatalogComputeEngineOperation createTableOperation(CatalogTable table)
    {
        return new CatalogValvaRioDropExtendedStatsOperation(jdbi, table);
    }

    @Override
    public ComputeEngineResultAggregator doCreateResultAggregator()
    {
        // Only the "deleted-files" key is registered with the composite aggregator.
        return CompositeComputeEngineResultAggregator.newBuilder()
                .add("deleted-files", new LongAccumulator())
                .build();
    }
}
