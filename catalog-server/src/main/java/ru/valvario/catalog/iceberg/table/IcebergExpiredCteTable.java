/*
 * Names locating a CTE table that the store reported as expired.
 */
package ru.valvario.catalog.iceberg.table;

public record IcebergExpiredCteTable(
        String catalogName,
        String namespaceName,
        String objectName)
{
}
