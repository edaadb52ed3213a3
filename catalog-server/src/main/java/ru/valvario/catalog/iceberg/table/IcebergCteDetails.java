/*
 * Expiry time and optional canonical plan of a CTE table.
 */
package ru.valvario.catalog.iceberg.table;

import java.util.Optional;

public record IcebergCteDetails(
        long expiresAt,
        Optional<String> canonicalPlan)
{
}
