/*
 * Creates the class loader for a named plugin from its resource URLs.
 */
package ru.valvario.catalog.plugin;

import java.net.URL;
import java.util.List;

public interface CatalogPluginClassLoaderFactory
{
    CatalogPluginClassLoader create(String pluginName, List<URL> resources);
}
