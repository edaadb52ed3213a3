/*
 * Declares the providers a plugin contributes, file systems and compute engines. Each defaults to
 * an immutable empty list, so an implementer overrides only what it supplies.
 */
package ru.valvario.catalog.spi;

import java.util.Collections;

import ru.valvario.catalog.spi.computeengine.CatalogComputeEngineProvider;
import ru.valvario.catalog.spi.filesystem.CatalogFileSystemProvider;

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
}
