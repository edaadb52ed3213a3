/*
 * Describes one materialized view snapshot: its id, a plan string and the names of referenced
 * tables.
 */
package ru.valvario.catalog.iceberg.table;

import java.util.Set;

public record IcebergMaterializedViewSnapshotDetails(long snapshotId, String plan, Set<String> referencedTables) {
}
