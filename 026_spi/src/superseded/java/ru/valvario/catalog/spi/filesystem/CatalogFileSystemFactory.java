/*
 * Creates named file systems, checks a location string and is closed when done. close() is
 * redeclared without a throws clause, so try-with-resources needs no catch for Exception.
 */
package ru.valvario.catalog.spi.filesystem;

import java.util.Optional;

public interface CatalogFileSystemFactory
    extends AutoCloseable
{
    CatalogFileSystem create(String fileSystemName);

    Optional<String> isLocationValid(String location);

    @Override
    void close();
}
