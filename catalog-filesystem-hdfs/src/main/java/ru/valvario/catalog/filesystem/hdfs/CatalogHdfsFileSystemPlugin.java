/*
 * The catalog plugin entry point. It exposes a single file system provider, and each call to
 * getFileSystemProviders creates a new CatalogHdfsFileSystemProvider.
 */
package ru.valvario.catalog.filesystem.hdfs;

import java.util.List;

import ru.valvario.catalog.spi.CatalogPlugin;
import ru.valvario.catalog.spi.filesystem.CatalogFileSystemProvider;

public class CatalogHdfsFileSystemPlugin
        implements CatalogPlugin
{
    @Override
    public Iterable<CatalogFileSystemProvider> getFileSystemProviders()
    {
        return List.of(new CatalogHdfsFileSystemProvider());
    }
}
