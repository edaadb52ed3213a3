/*
 * Expires old snapshots of one Iceberg table, deletes the files that only those snapshots used,
 * and reports counts of deleted files and expired snapshots. Iceberg's expire action sends each
 * file deletion to a BatchDelete that does not throw, so commit always completes. Afterwards
 * finish flushes the remaining paths, and any recorded delete error is rethrown.
 */
package ru.valvario.catalog.core.computeengine.local;

import com.google.common.base.Verify;
import com.google.common.collect.ImmutableMap;

import java.time.Instant;
import java.util.Map;
import java.util.Optional;

import org.apache.iceberg.HasTableOperations;
import org.apache.iceberg.Table;
import org.apache.iceberg.TableMetadata;
import org.apache.iceberg.TableOperations;

import ru.valvario.catalog.iceberg.table.CatalogTableOperations;
import ru.valvario.catalog.spi.computeengine.CatalogComputeEngineOperation;
import ru.valvario.catalog.spi.computeengine.CatalogComputeEngineOperationContext;
import ru.valvario.catalog.spi.filesystem.CatalogFileSystem;

public class LocalExpireSnapshotsOperation
    implements CatalogComputeEngineOperation
{
    public LocalExpireSnapshotsOperation(CatalogFileSystem fileSystem, Table table, Instant expireOlderThan, int retainLastSnapshotsNum)
    {
        this.fileSystem = fileSystem;
        this.table = table;
        this.expireOlderThan = expireOlderThan;
        this.retainLastSnapshotsNum = retainLastSnapshotsNum;
    }

    @Override
    public Map<String, String> execute(CatalogComputeEngineOperationContext operationContext)
    {
        BatchDelete batchDelete = new BatchDelete(fileSystem, false);
        TableOperations operations = ((HasTableOperations) table).operations();
        // Metadata is captured before the commit so its snapshot count can later be compared with
        // the committed metadata.
        TableMetadata baseMetadata = operations.current();

        // retainLast keeps at least that many recent snapshots even if they are older than the
        // cutoff.
        table
            .expireSnapshots()
            .deleteWith(batchDelete)
            .cleanExpiredFiles(true)
            .retainLast(retainLastSnapshotsNum)
            .expireOlderThan(expireOlderThan.toEpochMilli())
            .commit();

        int deletedFilesCount = batchDelete.finish();
        // The error surfaces only after the commit and the flush, so the table's metadata change
        // is already committed when this throws.
        if (batchDelete.deleteError() != null) {
            throw batchDelete.deleteError();
        }

        Optional<Integer> expiredSnapshotsCount = Optional.of(0);
        // Snapshots are counted only when some files were deleted and the operations are the
        // catalog's own; otherwise the count is 0. For example, 10 snapshots before and 7 after
        // gives 3.
        if (deletedFilesCount > 0
            && operations instanceof CatalogTableOperations catalogTableOperations) {
            TableMetadata newMetadata = catalogTableOperations.lastCommittedMetadata();
            Verify.verifyNotNull(newMetadata);
            expiredSnapshotsCount = Optional.of(baseMetadata.snapshots().size() - newMetadata.snapshots().size());
        }

        ImmutableMap.Builder<String, String> result = ImmutableMap.builder();
        result.put("deleted-files", Integer.toString(deletedFilesCount));
        result.put("expired-snapshots", Integer.toString(expiredSnapshotsCount.orElse(0)));
        return result.buildOrThrow();
    }

    private final CatalogFileSystem fileSystem;
    private final Table table;
    private final Instant expireOlderThan;
    private final int retainLastSnapshotsNum;
}
