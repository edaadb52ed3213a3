package ru.valvario.catalog.iceberg.table.internal;

import java.util.Optional;

import ru.valvario.catalog.iceberg.table.IcebergMaterializedViewSnapshotDetails;

/**
 * Materialized view details as the catalog-wide store interface takes them. The snapshot may be
 * absent, and callers must handle the empty case.
 */
public record IcebergMaterializedViewDetails(Optional<IcebergMaterializedViewSnapshotDetails> snapshot)
{
}
