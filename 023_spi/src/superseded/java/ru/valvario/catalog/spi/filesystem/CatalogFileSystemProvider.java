/*
 * Plugin contract that names the file system type it serves and builds a factory for one catalog
 * from a plugin context and configuration overrides.
 */
package ru.valvario.catalog.spi.filesystem;

import java.util.Map;
import java.util.Set;

import ru.valvario.catalog.spi.CatalogPluginContext;

public interface CatalogFileSystemProvider
{
    CatalogFileSystemType getFileSystemType();
    CatalogFileSystemFactory createFileSystemFactory(CatalogPluginContext pluginContext, String catalogName, Map<String, String> configOverride);
    /**
     * With this default, a provider names no property keys to redact.
     */
    default Set<String> redactedPropertyKeys()
    {
        return Set.of();
    }
}
