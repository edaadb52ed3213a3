/*
 * Defines what a plugin contributes: file system, compute engine and security provider providers.
 * Each getter defaults to an empty list, so an implementation overrides only the kinds it
 * supplies.
 */
package ru.valvario.catalog.spi;

import java.util.Collections;

import ru.valvario.catalog.spi.computeengine.CatalogComputeEngineProvider;
import ru.valvario.catalog.spi.filesystem.CatalogFileSystemProvider;
import ru.valvario.catalog.spi.security.CatalogSecurityProviderProvider;

public interface CatalogPlugin
{
    default Iterable<CatalogFileSystemProvider> getFileSystemProviders()
    {
        return Collections.emptyList();
    }

    default Iterable<CatalogComputeEngineProvider> getComputeEngineProviders()
    {
        return Collections.emptyList();
    }

    default Iterable<CatalogSecurityProviderProvider> getSecurityProviderProviders()
    {
        return Collections.emptyList();
    }
}
