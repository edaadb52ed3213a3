/*
 * Reports the file system type it serves and builds a factory from the plugin context, a name and
 * a string-to-string configuration map.
 */
package ru.valvario.catalog.spi.filesystem;

import java.util.Map;

import ru.valvario.catalog.spi.CatalogPluginContext;

public interface CatalogFileSystemProvider
{
    CatalogFileSystemType getFileSystemType();

    CatalogFileSystemFactory createFileSystemFactory(CatalogPluginContext catalogContext, String name, Map<String, String> config);
}
