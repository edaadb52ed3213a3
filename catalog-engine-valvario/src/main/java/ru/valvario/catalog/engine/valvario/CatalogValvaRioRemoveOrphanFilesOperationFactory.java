/*
 * Creates remove-orphan-files operations backed by Jdbi. At construction it rejects every
 * parameter except older-than, and it resolves that parameter to a positive integer, falling back
 * to the remove-orphan-files default. Each table operation gets that one value. Results from all
 * tables are merged into a single deleted-files counter.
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
import ru.valvario.catalog.spi.maintenance.CatalogMaintenanceConstants;

public class CatalogValvaRioRemoveOrphanFilesOperationFactory
        extends AbstractCatalogValvaRioOperationFactory
{
    /**
     * Parsed once in the constructor, then shared by every operation this factory creates.
     */
    private final int olderThan;

    public CatalogValvaRioRemoveOrphanFilesOperationFactory(Map<String, String> params, Jdbi jdbi, boolean resultReturnSupported)
    {
        super(jdbi, resultReturnSupported);
        // The parameter check runs first, so a misspelled key is reported as unsupported instead
        // of being ignored.
        CatalogComputeEngineOperationFactory.validateNoExtraParameters("remove-orphan-files", params, Set.of("older-than"));

        // The default here is the remove-orphan-files constant, not the expire-snapshots one.
        this.olderThan = CatalogComputeEngineOperationFactory.parsePositiveIntegerParameter(params, "older-than", CatalogMaintenanceConstants.REMOVE_ORPHAN_FILES_DEFAULT_OLDER_THAN);
    }

    @Override
    public String name()
    {
        return "remove-orphan-files";
    }

    @Override
    public CatalogComputeEngineOperation createTableOperation(CatalogTable table)
    {
        // A new operation is built for every table, and all of them use the same Jdbi.
        return new CatalogValvaRioRemoveOrphanFilesOperation(jdbi, table, olderThan);
    }

    @Override
    public ComputeEngineResultAggregator doCreateResultAggregator()
    {
        // Only deleted files are counted, because this factory declares no other result key.
        return CompositeComputeEngineResultAggregator.newBuilder()
                .add("deleted-files", new LongAccumulator())
                .build();
    }
}
