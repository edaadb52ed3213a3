/*
 * Offers the catalog plugin SPI exactly one file system provider, the local one.
 */
package ru.valvario.catalog.filesystem.local;

import java.util.List;

import ru.valvario.catalog.spi.CatalogPlugin;
import ru.valvario.catalog.spi.filesystem.CatalogFileSystemProvider;

public class CatalogLocalFileSystemPlugin implements CatalogPlugin
{
    @Override
    public Iterable<CatalogFileSystemProvider> getFileSystemProviders()
    {
        return List.of(new CatalogLocalFileSystemProvider());
    }
}
