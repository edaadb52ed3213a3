/*
 * Builds an S3 CatalogFileSystemFactory from a raw property map. It copies and validates the map,
 * then starts a Guice injector with the JMX modules, the context's JMX name check and
 * OpenTelemetry, and the S3 module, and returns the factory singleton from it. Each call starts
 * its own injector, so each named file system gets its own loader and shared client.
 */
package ru.valvario.catalog.filesystem.s3;

import com.google.inject.Injector;

import io.airlift.bootstrap.ValvaRioBootstrap;
import io.opentelemetry.api.OpenTelemetry;
import io.trino.plugin.base.jmx.MBeanServerModule;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.weakref.jmx.guice.MBeanModule;

import ru.valvario.catalog.spi.CatalogPluginContext;
import ru.valvario.catalog.spi.classloader.CatalogThreadContextClassLoader;
import ru.valvario.catalog.spi.filesystem.CatalogFileSystemFactory;
import ru.valvario.catalog.spi.filesystem.CatalogFileSystemProvider;
import ru.valvario.catalog.spi.filesystem.CatalogFileSystemType;
import ru.valvario.catalog.spi.jmx.CatalogJmxNameCheck;

public class CatalogS3FileSystemProvider
    implements CatalogFileSystemProvider
{
    @Override
    public CatalogFileSystemType getFileSystemType()
    {
        return CatalogFileSystemType.S3;
    }

    @Override
    public CatalogFileSystemFactory createFileSystemFactory(CatalogPluginContext context, String fileSystemName, Map<String, String> config)
    {
        // The copy leaves the caller's map unchanged, since validateProperties writes defaults
        // into it; a null config becomes an empty map.
        config = config != null ? new HashMap<>(config) : new HashMap<>();
        final Optional<String> error = CatalogS3FileSystemConfig.validateProperties(config);
        if (error.isPresent()) {
            // Validation errors are raised through the context's configuration exception provider,
            // so no injector is started for bad input.
            throw context.configExceptionProvider().apply("Invalid properties: " + error.get());
        }

        ClassLoader classLoader = CatalogS3FileSystemProvider.class.getClassLoader();
        // The plugin class loader serves as the thread context loader while the injector is built
        // and initialized inside this block.
        try (CatalogThreadContextClassLoader ignored = new CatalogThreadContextClassLoader(classLoader)) {
            ValvaRioBootstrap app = new ValvaRioBootstrap(
                    new MBeanModule(),
                    new MBeanServerModule(),
                    new CatalogS3FileSystemJmxObjectNameGeneratorModule(fileSystemName),
                    binder -> {
                        binder.bind(CatalogJmxNameCheck.class).toInstance(context.jmxNameCheck());
                        binder.bind(OpenTelemetry.class).toInstance(context.fileSystemOpenTelemetry());
                    },
                    new CatalogS3FileSystemModule());

            // The validated map, with its defaults filled in, is what the config binding reads.
            final Injector injector = app
                    .doNotInitializeLogging()
                    .setRequiredConfigurationProperties(config)
                    .quiet()
                    .initialize();

            return injector.getInstance(CatalogS3TrinoFileSystemFactory.class);
        }
    }

    @Override
    public Set<String> redactedPropertyKeys()
    {
        return Set.of(CatalogS3FileSystemConfig.SECRET_KEY);
    }
}
