/*
 * Builds expire-snapshots operations from request parameters. The constructor rejects unknown
 * keys, then parses "older-than" (days) and "retain-last" as positive integers, using constants
 * when a key is absent. Each table operation gets a cutoff computed from the current time at the
 * moment it is created. Results from many tables are summed per key with long accumulators whose
 * keys match those the operation returns.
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

public class LocalExpireSnapshotsOperationFactory
    implements CatalogComputeEngineOperationFactory
{
    public LocalExpireSnapshotsOperationFactory(CurrentTimeSupplier currentTimeSupplier, Map<String, String> operationParameters)
    {
        CatalogComputeEngineOperationFactory.validateNoExtraParameters("expire-snapshots", operationParameters, Set.of(
            "older-than",
            "retain-last"));
        this.currentTimeSupplier = currentTimeSupplier;
        // older-than is a number of days; it is converted to milliseconds in createTableOperation.
        this.olderThan = CatalogComputeEngineOperationFactory.parsePositiveIntegerParameter(operationParameters, "older-than", CatalogMaintenanceConstants.EXPIRE_SNAPSHOTS_DEFAULT_OLDER_THAN);
        this.retainLast = CatalogComputeEngineOperationFactory.parsePositiveIntegerParameter(operationParameters, "retain-last", CatalogMaintenanceConstants.EXPIRE_SNAPSHOTS_DEFAULT_RETAIL_LAST);
    }

    public String name()
    {
        return "expire-snapshots";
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
        // Returning true asks for the table to be loaded, so that createTableOperation finds both
        // the file system and the table present, which it verifies.
        return true;
    }

    @Override
    public CatalogComputeEngineOperation createTableOperation(CatalogTable table)
    {
        Verify.verify(table.fileSystem().isPresent());
        Verify.verify(table.table().isPresent());
        // The cutoff is taken per call. For example, with the clock at 1,000,000,000,000 ms and
        // olderThan 7, it is 1,000,000,000,000 - 604,800,000 = 999,395,200,000 ms.
        Instant expireOlderThan = Instant.ofEpochMilli(currentTimeSupplier.currentTimeMillis() - TimeUnit.DAYS.toMillis(olderThan));
        return new LocalExpireSnapshotsOperation(table.fileSystem().get(), table.table().get(), expireOlderThan, retainLast);
    }

    @Override
    public ComputeEngineResultAggregator createResultAggregator()
    {
        // These keys must match the ones LocalExpireSnapshotsOperation puts in its result, or
        // those counts are not summed.
        return CompositeComputeEngineResultAggregator.newBuilder()
            .add("expired-snapshots", new LongAccumulator())
            .add("deleted-files", new LongAccumulator())
            .build();
    }

    private final CurrentTimeSupplier currentTimeSupplier;
    private final int olderThan;
    private final int retainLast;
}
