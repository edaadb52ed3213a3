package ru.valvario.catalog.plugin;

import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;

import io.airlift.log.Logger;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import ru.valvario.catalog.config.CatalogConfig;

import static java.util.Objects.requireNonNull;

/**
 * Loads every folder of plugin-dir as one plugin: the jars in that folder make up the plugin's
 * class path. Folders are loaded one after another in name order.
 */
public class DefaultCatalogPluginProvider
        implements CatalogPluginProvider
{
    private static final Logger log = Logger.get(DefaultCatalogPluginProvider.class);

    private final File pluginDir;

    @Inject
    public DefaultCatalogPluginProvider(CatalogConfig config)
    {
        this.pluginDir = requireNonNull(config, "config").getPluginDir();
    }

    @Override
    public void loadPlugins(CatalogPluginManager pluginManager, CatalogPluginLoader pluginLoader, CatalogPluginClassLoaderFactory createClassLoader)
    {
        // Without a plugin directory the server runs with its built-in providers only.
        if (!pluginDir.isDirectory()) {
            log.warn("Plugin directory %s does not exist: no plugins are loaded", pluginDir.getAbsolutePath());
            return;
        }

        for (Path pluginPath : listFiles(pluginDir.toPath())) {
            if (!Files.isDirectory(pluginPath)) {
                continue;
            }
            String pluginName = pluginPath.getFileName().toString();
            log.info("-- Loading plugin %s --", pluginPath.toAbsolutePath());
            pluginLoader.load(pluginName, () -> createClassLoader.create(pluginName, buildClassPath(pluginPath)));
            log.info("-- Finished loading plugin %s --", pluginPath.toAbsolutePath());
        }
    }

    private static List<URL> buildClassPath(Path pluginPath)
    {
        return listFiles(pluginPath).stream()
                .filter(path -> path.getFileName().toString().endsWith(".jar"))
                .map(DefaultCatalogPluginProvider::toUrl)
                .collect(ImmutableList.toImmutableList());
    }

    private static List<Path> listFiles(Path directory)
    {
        try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(directory)) {
            return ImmutableList.sortedCopyOf(directoryStream);
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static URL toUrl(Path path)
    {
        try {
            return path.toUri().toURL();
        }
        catch (MalformedURLException e) {
            throw new UncheckedIOException(e);
        }
    }
}
