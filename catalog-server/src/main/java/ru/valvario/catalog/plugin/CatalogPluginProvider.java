/*
 * Loads plugins into the manager through the given loader and factory.
 */
package ru.valvario.catalog.plugin;

public interface CatalogPluginProvider
{
    void loadPlugins(CatalogPluginManager pluginManager, CatalogPluginLoader pluginLoader, CatalogPluginClassLoaderFactory createClassLoader);
}
