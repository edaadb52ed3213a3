/*
 * Plugin entry point that exposes a single provider, which builds S3 file system factories.
 */
package ru.valvario.catalog.filesystem.s3;

import java.util.List;

import ru.valvario.catalog.spi.CatalogPlugin;
import ru.valvario.catalog.spi.filesystem.CatalogFileSystemProvider;

public class CatalogS3FileSystemPlugin
    implements CatalogPlugin
{
    @Override
    public Iterable<CatalogFileSystemProvider> getFileSystemProviders()
    {
        return List.of(new CatalogS3FileSystemProvider());
    }
}
