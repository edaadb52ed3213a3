/*
 * Plugin contract whose default contributes no file system providers; implementations override the
 * method to supply their own.
 */
package ru.valvario.catalog.spi;

import java.util.Collections;

import ru.valvario.catalog.spi.filesystem.CatalogFileSystemProvider;

public interface CatalogPlugin {
    /**
     * File systems included in the plugin.
     */
    default Iterable<CatalogFileSystemProvider> getFileSystemProviders() {
        return Collections.emptyList();
    }
}
