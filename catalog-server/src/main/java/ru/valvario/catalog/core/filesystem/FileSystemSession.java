/*
 * Ties one acquire and release pair on a usage-aware factory to a try-with-resources scope: the
 * constructor acquires and close releases.
 */
package ru.valvario.catalog.core.filesystem;

import ru.valvario.catalog.spi.filesystem.CatalogFileSystemFactory;

public class FileSystemSession
        implements AutoCloseable {
    private final UsageAwareCatalogFileSystemFactory factory;

    public FileSystemSession(UsageAwareCatalogFileSystemFactory factory) {
        this.factory = factory;
        // Acquired at construction, so a session that is never closed leaves its acquire
        // unreleased.
        factory.acquire();
    }

    public UsageAwareCatalogFileSystemFactory factory() {
        return factory;
    }

    public CatalogFileSystemFactory resource() {
        return factory.resource();
    }

    @Override
    public void close() {
        factory.release();
    }
}
