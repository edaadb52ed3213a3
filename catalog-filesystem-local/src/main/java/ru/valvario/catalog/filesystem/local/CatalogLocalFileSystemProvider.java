/*
 * Turns a named local file system definition into a catalog file system factory.
 * createFileSystemFactory copies and validates the properties, then bootstraps the Guice module
 * under this plugin's class loader and takes the injected factory from it. Each call builds a new
 * injector, so the singletons exist per file system rather than being shared.
 */
package ru.valvario.catalog.filesystem.local;

import com.google.inject.Injector;

import io.airlift.bootstrap.ValvaRioBootstrap;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import ru.valvario.catalog.spi.CatalogPluginContext;
import ru.valvario.catalog.spi.classloader.CatalogThreadContextClassLoader;
import ru.valvario.catalog.spi.filesystem.CatalogFileSystemFactory;
import ru.valvario.catalog.spi.filesystem.CatalogFileSystemProvider;
import ru.valvario.catalog.spi.filesystem.CatalogFileSystemType;

public class CatalogLocalFileSystemProvider implements CatalogFileSystemProvider
{
    @Override
    public CatalogFileSystemType getFileSystemType()
    {
        return CatalogFileSystemType.LOCAL;
    }

    @Override
    public CatalogFileSystemFactory createFileSystemFactory(CatalogPluginContext context, String fileSystemName, Map<String, String> config)
    {
        // The copy lets validation trim values without touching the caller's map, and a null map
        // becomes empty, which then fails the root-path check.
        config = config != null ? new HashMap<>(config) : new HashMap<>();

        Optional<String> error = CatalogLocalFileSystemConfig.validateProperties(config);

        if (error.isPresent())
        {
            throw context.configExceptionProvider().apply("Invalid properties: " + error.get());
        }

        ClassLoader classLoader = CatalogLocalFileSystemProvider.class.getClassLoader();

        // The thread context class loader is switched to this plugin's loader during bootstrap and
        // restored when the try block exits.
        try (CatalogThreadContextClassLoader ignored = new CatalogThreadContextClassLoader(classLoader))
        {
            ValvaRioBootstrap app = new ValvaRioBootstrap(new CatalogLocalFileSystemModule());

            // All properties are passed as optional, because root-path has already been checked
            // above.
            Injector injector = app.doNotInitializeLogging()
                    .setRequiredConfigurationProperties(Map.of())
                    .setOptionalConfigurationProperties(config)
                    .quiet()
                    .initialize();

            return injector.getInstance(CatalogLocalTrinoFileSystemFactory.class);
        }
    }
}
