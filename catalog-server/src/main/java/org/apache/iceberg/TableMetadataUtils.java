/*
 * Rebuilds Iceberg table metadata as it stood at a chosen snapshot. Snapshots newer than that
 * snapshot are dropped, and so are the snapshot-log entries, refs and statistics files that point
 * at dropped snapshots. The snapshot's own schema becomes the current schema. Partition specs and
 * sort orders are then rebuilt against that schema through the two private helpers, and everything
 * is packed into a new TableMetadata.
 */
package org.apache.iceberg;

import com.google.common.base.Verify;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class TableMetadataUtils
{
    private TableMetadataUtils() {}

    public static TableMetadata adjustToSnapshot(TableMetadata tableMetadata, long currentSnapshotId)
    {
        Snapshot currentSnapshot = tableMetadata.snapshot(currentSnapshotId);
        // Fails with a VerifyException when the id names no snapshot in this metadata.
        Verify.verify(currentSnapshot != null);
        // The cutoff goes by timestamp, not by parent chain, so snapshots on other branches
        // survive if they are old enough: with snapshots at 100, 200 and 300 and the chosen one at
        // 200, the first two are kept.
        long maxTimestampMillis = currentSnapshot.timestampMillis();
        List<Snapshot> snapshots = new ArrayList<>();
        Set<Long> requiredSnapshotIds = new HashSet<>();
        for (Snapshot snapshot : tableMetadata.snapshots()) {
            if (snapshot.timestampMillis() > maxTimestampMillis) {
                continue;
            }
            snapshots.add(snapshot);
            requiredSnapshotIds.add(snapshot.snapshotId());
        }
        List<HistoryEntry> filteredSnapshotLog = tableMetadata.snapshotLog().stream()
                .filter(entry -> requiredSnapshotIds.contains(entry.snapshotId())).toList();
        // A branch or tag whose snapshot was dropped disappears entirely rather than being moved
        // back.
        Map<String, SnapshotRef> filteredRefs = tableMetadata.refs().entrySet().stream()
                .filter(entry -> requiredSnapshotIds.contains(entry.getValue().snapshotId()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        List<StatisticsFile> filteredStatisticsFiles = tableMetadata.statisticsFiles().stream()
                .filter(entry -> requiredSnapshotIds.contains(entry.snapshotId())).toList();
        List<PartitionStatisticsFile> filteredPartitionStatisticsFiles = tableMetadata.partitionStatisticsFiles().stream()
                .filter(entry -> requiredSnapshotIds.contains(entry.snapshotId())).toList();
        Schema currentSchema = tableMetadata.schemasById().get(currentSnapshot.schemaId());
        // Each spec keeps its id and fields but is rebound to the chosen snapshot's schema.
        List<PartitionSpec> updatedSpecs = tableMetadata.specs().stream().map(entry -> updateSpecSchema(currentSchema, entry)).toList();
        List<SortOrder> updatedSortOrders = tableMetadata.sortOrders().stream().map(entry -> updateSortOrderSchema(currentSchema, entry)).toList();
        // The current schema id and current snapshot id are replaced. Schemas, properties and
        // previous files are passed through unchanged, and the trailing empty list leaves the
        // result with no recorded changes.
        return new TableMetadata(
                tableMetadata.metadataFileLocation(),
                tableMetadata.formatVersion(),
                tableMetadata.uuid(),
                tableMetadata.location(),
                tableMetadata.lastSequenceNumber(),
                tableMetadata.lastUpdatedMillis(),
                tableMetadata.lastColumnId(),
                currentSnapshot.schemaId(),
                tableMetadata.schemas(),
                tableMetadata.defaultSpecId(),
                updatedSpecs,
                tableMetadata.lastAssignedPartitionId(),
                tableMetadata.defaultSortOrderId(),
                updatedSortOrders,
                tableMetadata.properties(),
                currentSnapshotId,
                snapshots,
                null,
                filteredSnapshotLog,
                tableMetadata.previousFiles(),
                filteredRefs,
                filteredStatisticsFiles,
                filteredPartitionStatisticsFiles,
                tableMetadata.nextRowId(),
                List.of());
    }

    /**
     * Copies source id, field id, name and transform of every field. buildUnchecked is used
     * instead of build, so the rebuilt spec is not validated against the schema.
     */
    private static PartitionSpec updateSpecSchema(Schema schema, PartitionSpec partitionSpec)
    {
        PartitionSpec.Builder specBuilder = PartitionSpec.builderFor(schema).withSpecId(partitionSpec.specId());
        for (PartitionField field : partitionSpec.fields()) {
            specBuilder.add(field.sourceId(), field.fieldId(), field.name(), field.transform());
        }
        return specBuilder.buildUnchecked();
    }

    /**
     * Works like updateSpecSchema for sort orders: order id, transforms, directions and null
     * orders are copied onto a builder for the given schema.
     */
    private static SortOrder updateSortOrderSchema(Schema schema, SortOrder sortOrder)
    {
        SortOrder.Builder builder = SortOrder.builderFor(schema).withOrderId(sortOrder.orderId());
        for (SortField field : sortOrder.fields()) {
            builder.addSortField(field.transform(), field.sourceId(), field.direction(), field.nullOrder());
        }
        return builder.buildUnchecked();
    }
}
