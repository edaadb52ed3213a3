/*
 * Builds remove-orphan-files operations for the two Iceberg object types. The constructor
 * validates the parameters and reads older-than once. Each createTableOperation call computes a
 * fresh cutoff from the clock and passes it, with the table and its file system, to
 * LocalRemoveOrphanFilesOperation. createResultAggregator sums the per-table counts under
 * "deleted-files".
 */
package ru.valvario.catalog.core.computeengine.local;

import com.google.common.base.Verify;

import java.time.Instant;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import ru.valvario.catalog.CurrentTimeSupplier;
import ru.valvario.catalog.spi.computeengine.CatalogComputeEngineOperation;
import ru.valvario.catalog.spi.computeengine.CatalogComputeEngineOperationFactory;
import ru.valvario.catalog.spi.computeengine.CatalogComputeEngineOperationObjectType;
import ru.valvario.catalog.spi.computeengine.CatalogTable;
import ru.valvario.catalog.spi.computeengine.result.CompositeComputeEngineResultAggregator;
import ru.valvario.catalog.spi.computeengine.result.ComputeEngineResultAggregator;
import ru.valvario.catalog.spi.computeengine.result.LongAccumulator;
import ru.valvario.catalog.spi.maintenance.CatalogMaintenanceConstants;

/**
 * Builds remove-orphan-files operations. Only "older-than" (days, default 3) is accepted.
 */
public class LocalRemoveOrphanFilesOperationFactory
    implements CatalogComputeEngineOperationFactory
{
    public LocalRemoveOrphanFilesOperationFactory(CurrentTimeSupplier currentTimeSupplier, Map<String, String> operationParameters)
    {
        // Any other key fails here. For example, "retain-last" is rejected even though
        // expire-snapshots accepts it.
        CatalogComputeEngineOperationFactory.validateNoExtraParameters("remove-orphan-files", operationParameters, Set.of(
            "older-than"));
        this.currentTimeSupplier = currentTimeSupplier;
        // When the key is absent, the shared default is used. The value is then fixed for the
        // factory's lifetime.
        this.olderThan = CatalogComputeEngineOperationFactory.parsePositiveIntegerParameter(operationParameters, "older-than", CatalogMaintenanceConstants.REMOVE_ORPHAN_FILES_DEFAULT_OLDER_THAN);
    }

    public String name()
    {
        return "remove-orphan-files";
    }

    @Override
    public Set<CatalogComputeEngineOperationObjectType> supportedObjectTypes()
    {
        return Set.of(CatalogComputeEngineOperationObjectType.ICEBERG_TABLE,
            CatalogComputeEngineOperationObjectType.ICEBERG_VALVARIO_MATERIALIZED_VIEW);
    }

    @Override
    public boolean loadTable()
    {
        // The table must be loaded, because createTableOperation verifies that both the table and
        // its file system are present.
        return true;
    }

    @Override
    public CatalogComputeEngineOperation createTableOperation(CatalogTable table)
    {
        // Verify throws a VerifyException if loadTable's promise is not kept and either part is
        // missing.
        Verify.verify(table.fileSystem().isPresent());
        Verify.verify(table.table().isPresent());
        // With olderThan 3, files last modified within 259200000 ms (3 days) before now are kept.
        Instant removeOlderThan = Instant.ofEpochMilli(currentTimeSupplier.currentTimeMillis() - TimeUnit.DAYS.toMillis(olderThan));
        return new LocalRemoveOrphanFilesOperation(table.fileSystem().get(), table.table().get(), removeOlderThan);
    }

    @Override
    public ComputeEngineResultAggregator createResultAggregator()
    {
        // The single key matches the result map built by LocalRemoveOrphanFilesOperation.
        return CompositeComputeEngineResultAggregator.newBuilder()
            .add("deleted-files", new LongAccumulator())
            .build();
    }

    /**
     * The clock is kept instead of a timestamp, so each created operation measures its cutoff from
     * its own creation time.
     */
    private final CurrentTimeSupplier currentTimeSupplier;
    private final int olderThan;
}
