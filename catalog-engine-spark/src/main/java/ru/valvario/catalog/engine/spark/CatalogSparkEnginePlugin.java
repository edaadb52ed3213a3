/*
 * Registers the Spark engine with the catalog by returning one provider, a new
 * CatalogSparkEngineProvider created on every call.
 */
package ru.valvario.catalog.engine.spark;

import java.util.List;

import ru.valvario.catalog.spi.CatalogPlugin;
import ru.valvario.catalog.spi.computeengine.CatalogComputeEngineProvider;

public class CatalogSparkEnginePlugin implements CatalogPlugin {

    @Override
    public Iterable<CatalogComputeEngineProvider> getComputeEngineProviders() {
        return List.of(new CatalogSparkEngineProvider());
    }
}
