/*
 * Builds optimize-manifests operations, one per table, all sharing the factory's Jdbi. No
 * parameters are allowed, and per-table results go to the inherited no-op aggregator.
 */
package ru.valvario.catalog.engine.valvario;

import java.util.Map;
import java.util.Set;

import org.jdbi.v3.core.Jdbi;

import ru.valvario.catalog.spi.computeengine.CatalogComputeEngineOperation;
import ru.valvario.catalog.spi.computeengine.CatalogComputeEngineOperationFactory;
import ru.valvario.catalog.spi.computeengine.CatalogTable;
import ru.valvario.catalog.spi.computeengine.result.ComputeEngineResultAggregator;

public class CatalogValvaRioOptimizeManifestsOperationFactory
        extends AbstractCatalogValvaRioOperationFactory
{
    /**
     * The operation key, also advertised by the engine provider in supportedOperations.
     */
    static final String OPTIMIZE_MANIFESTS = "optimize-manifests";

    public CatalogValvaRioOptimizeManifestsOperationFactory(Map<String, String> params, Jdbi jdbi, boolean resultReturnSupported)
    {
        super(jdbi, resultReturnSupported);
        // The allowed set is empty, so every supplied parameter counts as extra.
        CatalogComputeEngineOperationFactory.validateNoExtraParameters(OPTIMIZE_MANIFESTS, params, Set.of());
    }

    @Override
    public String name()
    {
        return OPTIMIZE_MANIFESTS;
    }

    @Override
    public CatalogComputeEngineOperation createTableOperation(CatalogTable table)
    {
        return new CatalogValvaRioOptimizeManifestsOperation(jdbi, table);
    }

    @Override
    protected ComputeEngineResultAggregator doCreateResultAggregator()
    {
        // Returns the inherited NO_OP_AGGREGATOR, so results of this operation are not combined
        // here.
        return NO_OP_AGGREGATOR;
    }
}
