package ru.valvario.catalog.iceberg.io;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import ru.valvario.catalog.core.principal.AuthenticatedPrincipal;
import ru.valvario.catalog.iceberg.rest.IcebergOptions;
import ru.valvario.catalog.spi.filesystem.CatalogFileSystemFactory;

import static java.util.Objects.requireNonNull;

/**
 * Wraps a session-bound file system factory. It is valid only while that session is open, and
 * closing it closes every FileIO it created.
 */
public class CatalogIcebergFileIOFactory implements AutoCloseable {
    private final CatalogFileSystemFactory factory;
    private final Queue<CatalogIcebergFileIO> fileIOs = new ConcurrentLinkedQueue<>();

    public CatalogIcebergFileIOFactory(CatalogFileSystemFactory factory) {
        this.factory = requireNonNull(factory, "factory");
    }

    public CatalogIcebergFileIO createFileIO(AuthenticatedPrincipal principal, IcebergOptions icebergOptions) {
        // Each call builds a new file system for the principal's name, with the request's file
        // system overrides.
        CatalogIcebergFileIO fileIO = new CatalogIcebergFileIO(factory.create(principal.name(), icebergOptions.fileSystemConfigOverride()));
        fileIOs.add(fileIO);
        return fileIO;
    }

    /**
     * Closes every FileIO created so far, even when closing one of them fails. The first failure
     * is rethrown with the later ones suppressed.
     */
    @Override
    public void close() {
        RuntimeException failure = null;
        CatalogIcebergFileIO fileIO;
        while ((fileIO = fileIOs.poll()) != null) {
            try {
                fileIO.close();
            } catch (RuntimeException e) {
                if (failure == null) {
                    failure = e;
                } else {
                    failure.addSuppressed(e);
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
    }
}
