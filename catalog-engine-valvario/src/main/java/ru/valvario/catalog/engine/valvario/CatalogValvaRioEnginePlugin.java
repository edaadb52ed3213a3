/*
 * Exposes one CatalogValvaRioEngineProvider as this catalog plugin's only compute engine provider.
 */
package ru.valvario.catalog.engine.valvario;

import java.util.List;

import ru.valvario.catalog.spi.CatalogPlugin;
import ru.valvario.catalog.spi.computeengine.CatalogComputeEngineProvider;

/**
 * Provides ValvaRio compute engine providers.
 */
public class CatalogValvaRioEnginePlugin implements CatalogPlugin {
    @Override
    public Iterable<CatalogComputeEngineProvider> getComputeEngineProviders() {
        // List.of returns an immutable one-element list, and each call builds a fresh provider
        // instance.
        return List.of(new CatalogValvaRioEngineProvider());
    }
}
