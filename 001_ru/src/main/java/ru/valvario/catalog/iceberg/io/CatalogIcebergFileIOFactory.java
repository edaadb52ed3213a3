package ru.valvario.catalog.iceberg.io;

import org.apache.iceberg.io.FileIO;

import ru.valvario.catalog.core.principal.AuthenticatedPrincipal;
import ru.valvario.catalog.spi.filesystem.CatalogFileSystemFactory;

/**
 * Wraps a session-bound file system factory. It is valid only while that session is open.
 */
public record CatalogIcebergFileIOFactory(CatalogFileSystemFactory factory) {

    public FileIO createFileIO(AuthenticatedPrincipal principal) {
        // Each call builds a new file system for the principal's name.
        return new CatalogIcebergFileIO(factory.create(principal.name()));
    }
}
