/*
 * Pairs an Iceberg Table with a CatalogFileSystem so that both are passed around together.
 */
package ru.valvario.catalog.iceberg.table;

import org.apache.iceberg.Table;

import ru.valvario.catalog.spi.filesystem.CatalogFileSystem;

public record IcebergTableContext(Table table, CatalogFileSystem fileSystem) {
}
