/*
 * Closeable source of CatalogFileSystem instances, each created for one user with session
 * configuration; it also checks locations.
 */
package ru.valvario.catalog.spi.filesystem;

import java.util.Map;
import java.util.Optional;

public interface CatalogFileSystemFactory
    extends AutoCloseable
{
    CatalogFileSystem create(String user, Map<String, String> sessionConfig);
    Optional<String> isLocationValid(String location);
    /**
     * Narrowed from AutoCloseable so that closing throws no checked exception.
     */
    @Override
    void close();
}
