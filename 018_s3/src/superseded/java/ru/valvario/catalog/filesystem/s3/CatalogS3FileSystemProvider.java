/*
 * Supplies the S3 file system type and builds one factory per configured file system.
 * createFileSystemFactory validates a copy of the properties and reports errors through the
 * exception supplied by the context. It then starts a separate Guice injector that holds the JMX
 * modules, an object-name generator built from the file system name, the context's JMX name check
 * and OpenTelemetry, and the S3 module. It returns the factory singleton from that injector.
 */
package ru.valvario.catalog.filesystem.s3;

import com.google.inject.Injector;

import io.airlift.bootstrap.ValvaRioBootstrap;
import io.opentelemetry.api.OpenTelemetry;
import io.trino.plugin.base.jmx.MBeanServerModule;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.weakref.jmx.guice.MBeanModule;

import ru.valvario.catalog.spi.CatalogPluginContext;
import ru.valvario.catalog.spi.classloader.CatalogThreadContextClassLoader;
import ru.valvario.catalog.spi.filesystem.CatalogFileSystemFactory;
import ru.valvario.catalog.spi.filesystem.CatalogFileSystemProvider;
import ru.valvario.catalog.spi.filesystem.CatalogFileSystemType;
import ru.valvario.catalog.spi.jmx.CatalogJmxNameCheck;

public class CatalogS3FileSystemProvider implements CatalogFileSystemProvider
{
    @Override
    public CatalogFileSystemType getFileSystemType()
    {
        return CatalogFileSystemType.S3;
    }

    @Override
    public CatalogFileSystemFactory createFileSystemFactory(CatalogPluginContext context, String fileSystemName, Map<String, String> config)
    {
        // Copying keeps the defaults written by validation out of the caller's map; a null map
        // becomes empty and then fails validation, because it has neither an endpoint nor a role
        // ARN.
        config = config != null ? new HashMap<>(config) : new HashMap<>();
        Optional<String> error = CatalogS3FileSystemConfig.validateProperties(config);
        if (error.isPresent()) {
            throw context.configExceptionProvider().apply("Invalid properties: " + error.get());
        }

        // The plugin's own class loader is set as the thread context loader only for the try block
        // in which the injector is built.
        ClassLoader classLoader = CatalogS3FileSystemProvider.class.getClassLoader();
        try (CatalogThreadContextClassLoader ignored =
                     new CatalogThreadContextClassLoader(classLoader)
        ) {
            ValvaRioBootstrap app = new ValvaRioBootstrap(
                    new MBeanModule(),
                    new MBeanServerModule(),
                    new CatalogS3FileSystemJmxObjectNameGeneratorModule(fileSystemName),
                    binder -> {
                        binder.bind(CatalogJmxNameCheck.class).toInstance(context.jmxNameCheck());
                        binder.bind(OpenTelemetry.class).toInstance(context.fileSystemOpenTelemetry());
                    },
                    new CatalogS3FileSystemModule()
            );

            // The injector receives the map after validation, so the defaults written there are
            // the values that get bound.
            Injector injector = app
                    .doNotInitializeLogging()
                    .setRequiredConfigurationProperties(config)
                    .quiet()
                    .initialize();

            // The injector is not kept; the returned factory singleton and the objects it holds
            // are what outlive this call.
            return injector.getInstance(CatalogS3TrinoFileSystemFactory.class);
        }
    }
}
