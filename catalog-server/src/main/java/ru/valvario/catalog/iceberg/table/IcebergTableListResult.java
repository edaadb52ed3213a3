/*
 * Record pairing a list of table names with a string token.
 */
package ru.valvario.catalog.iceberg.table;

import java.util.List;

public record IcebergTableListResult(List<String> tableNames, String token) {
}
