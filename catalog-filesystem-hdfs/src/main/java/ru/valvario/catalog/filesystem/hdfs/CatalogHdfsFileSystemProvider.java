/*
 * Builds an HDFS file system factory for one named catalog file system. The raw properties are
 * copied, validated and path-resolved first. Any problem surfaces through the context's config
 * exception. A dedicated airlift bootstrap then runs under the plugin's class loader, combining
 * JMX modules, the name generator for this file system, context-supplied bindings and the HDFS
 * module. Each call builds a separate injector and returns only the factory taken from it.
 */
package ru.valvario.catalog.filesystem.hdfs;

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

public class CatalogHdfsFileSystemProvider
        implements CatalogFileSystemProvider
{
    @Override
    public CatalogFileSystemType getFileSystemType()
    {
        return CatalogFileSystemType.HDFS;
    }

    @Override
    public CatalogFileSystemFactory createFileSystemFactory(
            CatalogPluginContext context,
            String fileSystemName,
            Map<String, String> config)
    {
        // The map is copied because validateProperties rewrites paths in place, and the caller's
        // map must stay untouched. A null map becomes empty, which then fails the config-resources
        // check.
        config = config != null ? new HashMap<>(config) : new HashMap<>();
        Optional<String> error = CatalogHdfsFileSystemConfig.validateProperties(config, context.resourceResolver());

        if (error.isPresent()) {
            throw context.configExceptionProvider().apply("Invalid properties: " + error.get());
        }

        ClassLoader classLoader = CatalogHdfsFileSystemProvider.class.getClassLoader();

        // The bootstrap runs with the plugin's own class loader handed to the wrapper.
        // Try-with-resources closes the wrapper even if initialization throws.
        try (var ignored = new CatalogThreadContextClassLoader(classLoader)) {
            ValvaRioBootstrap app = new ValvaRioBootstrap(
                    new MBeanModule(),
                    new MBeanServerModule(),
                    new CatalogHdfsFileSystemJmxObjectNameGeneratorModule(fileSystemName),
                    binder -> {
                        // These instances come from the host context rather than from this
                        // injector, so the name check and tracing are shared with the caller.
                        binder.bind(CatalogJmxNameCheck.class).toInstance(context.jmxNameCheck());
                        binder.bind(OpenTelemetry.class).toInstance(context.fileSystemOpenTelemetry());
                    },
                    new CatalogHdfsFileSystemModule());

            // No property is required and all validated ones are optional. Unknown keys were
            // already rejected by validateProperties, and airlift logging is neither initialized
            // nor printed.
            Injector injector = app
                    .doNotInitializeLogging()
                    .setRequiredConfigurationProperties(Map.of())
                    .setOptionalConfigurationProperties(config)
                    .quiet()
                    .initialize();

            return injector.getInstance(CatalogHdfsTrinoFileSystemFactory.class);
        }
    }
}
