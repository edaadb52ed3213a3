/*
 * Carries a materialized view's details; its only field is an optional snapshot.
 */
package ru.valvario.catalog.iceberg.table;

import java.util.Optional;

public record IcebergMaterializedViewDetails(Optional<IcebergMaterializedViewSnapshotDetails> snapshot) {
}
