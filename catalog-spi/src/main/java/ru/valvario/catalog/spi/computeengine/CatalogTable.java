package ru.valvario.catalog.spi.computeengine;

import java.util.Optional;

import org.apache.iceberg.Table;

import ru.valvario.catalog.spi.filesystem.CatalogFileSystem;

/**
 * A table object with all the related properties.
 *
 * @param catalog Iceberg catalog name
 * @param namespace Iceberg namespace names which lead to the target table
 * @param tableName target table name
 * @param fileSystem catalog file system, if applicable
 * @param table Iceberg table object
 */
public record CatalogTable(
        String catalog,
        String namespace,
        String tableName,
        Optional<CatalogFileSystem> fileSystem,
        Optional<Table> table
) {
}
