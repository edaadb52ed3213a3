/*
 * Loads one named plugin, creating its class loader through the supplier.
 */
package ru.valvario.catalog.plugin;

import java.util.function.Supplier;

public interface CatalogPluginLoader
{
    void load(String plugin, Supplier<CatalogPluginClassLoader> createClassLoader);
}
