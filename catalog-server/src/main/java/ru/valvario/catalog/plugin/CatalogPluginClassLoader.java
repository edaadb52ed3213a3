package ru.valvario.catalog.plugin;

import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.List;

import static java.util.Objects.requireNonNull;

/**
 * Class loader of one plugin. Classes and resources of the SPI packages come from the server's
 * class loader (parent-first), so the plugin and the server share one copy of them. Everything
 * else is loaded from the plugin's own jars (child-first); of the server's classes the plugin sees
 * only the SPI, and JDK classes come from the platform class loader.
 */
public class CatalogPluginClassLoader
        extends URLClassLoader
{
    private final ClassLoader spiClassLoader;
    private final List<String> spiPackages;
    private final List<String> spiResources;

    public CatalogPluginClassLoader(
            String pluginName,
            List<URL> urls,
            ClassLoader spiClassLoader,
            List<String> spiPackages)
    {
        // The plugin name names the loader (getName). The platform class loader, not the server's,
        // is the delegation parent, so the plugin cannot pick up server classes by accident.
        super(pluginName, urls.toArray(new URL[0]), getPlatformClassLoader());
        this.spiClassLoader = requireNonNull(spiClassLoader, "spiClassLoader");
        this.spiPackages = ImmutableList.copyOf(spiPackages);
        // "ru.valvario.catalog.spi." becomes the resource prefix "ru/valvario/catalog/spi/".
        this.spiResources = this.spiPackages.stream()
                .map(spiPackage -> spiPackage.replace('.', '/'))
                .collect(ImmutableList.toImmutableList());
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve)
            throws ClassNotFoundException
    {
        synchronized (getClassLoadingLock(name)) {
            Class<?> cachedClass = findLoadedClass(name);
            if (cachedClass != null) {
                return resolveClass(cachedClass, resolve);
            }

            if (isSpiClass(name)) {
                return resolveClass(spiClassLoader.loadClass(name), resolve);
            }

            // Platform (JDK) classes first, then the plugin's own jars.
            return super.loadClass(name, resolve);
        }
    }

    private Class<?> resolveClass(Class<?> clazz, boolean resolve)
    {
        if (resolve) {
            resolveClass(clazz);
        }
        return clazz;
    }

    @Override
    public URL getResource(String name)
    {
        if (isSpiResource(name)) {
            return spiClassLoader.getResource(name);
        }
        return super.getResource(name);
    }

    @Override
    public Enumeration<URL> getResources(String name)
            throws IOException
    {
        if (isSpiResource(name)) {
            return spiClassLoader.getResources(name);
        }
        return super.getResources(name);
    }

    private boolean isSpiClass(String name)
    {
        return spiPackages.stream().anyMatch(name::startsWith);
    }

    private boolean isSpiResource(String name)
    {
        return spiResources.stream().anyMatch(name::startsWith);
    }
}
