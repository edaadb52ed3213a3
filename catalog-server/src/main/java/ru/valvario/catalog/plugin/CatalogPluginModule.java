/*
 * Binds the plugin subsystem into Guice: a default plugin provider that other modules may
 * override, the plugin manager as the singleton registry, and singleton providers for the service
 * registry and the plugin context. The service registry wraps server services in three adapters
 * that plugins call, and the context combines it with the resource resolver, JMX name check and
 * file system telemetry.
 */
package ru.valvario.catalog.plugin;

import com.google.inject.Binder;
import com.google.inject.Provider;
import com.google.inject.Provides;
import com.google.inject.Scopes;
import com.google.inject.Singleton;
import com.google.inject.multibindings.OptionalBinder;

import io.airlift.configuration.AbstractConfigurationAwareModule;
import io.opentelemetry.api.OpenTelemetry;

import ru.valvario.catalog.core.principal.PrincipalService;
import ru.valvario.catalog.iceberg.catalog.IcebergCatalogService;
import ru.valvario.catalog.spi.CatalogResourceResolver;
import ru.valvario.catalog.spi.jmx.CatalogJmxNameCheck;
import ru.valvario.catalog.spi.service.CatalogPluginServiceRegistry;
import ru.valvario.catalog.store.FileSystemStore;
import ru.valvario.catalog.tracing.TracingProvider;

public class CatalogPluginModule extends AbstractConfigurationAwareModule
{
    @Override
    protected void setup(Binder binder)
    {
        // setDefault lets another module replace the plugin provider through setBinding without a
        // duplicate binding error.
        OptionalBinder.newOptionalBinder(binder, CatalogPluginProvider.class)
                .setDefault()
                .to(DefaultCatalogPluginProvider.class)
                .in(Scopes.SINGLETON);
        binder.bind(CatalogPluginRegistry.class)
                .to(CatalogPluginManager.class)
                .in(Scopes.SINGLETON);
    }

    @Provides
    @Singleton
    public CatalogPluginServiceRegistry provideCatalogServiceRegistry(
            Provider<PrincipalService> principalService,
            Provider<IcebergCatalogService> catalogService,
            FileSystemStore fileSystemStore)
    {
        // The adapters get providers rather than instances of the principal and catalog services,
        // so those services are resolved only when a plugin calls in.
        var tokenService = new CatalogTokenServiceAdapter(principalService);
        var infoService = new CatalogInfoServiceAdapter(catalogService, principalService);
        var fileSystemInfoService = new FileSystemInfoServiceAdapter(fileSystemStore);

        return new CatalogServiceRegistryImpl(tokenService, infoService, fileSystemInfoService);
    }

    @Provides
    @Singleton
    public CatalogPluginContextProvider getCatalogPluginContextProvider(
            CatalogResourceResolver resourceResolver,
            CatalogJmxNameCheck jmxNameCheck,
            TracingProvider tracingProvider,
            CatalogPluginServiceRegistry serviceRegistry)
    {
        // Without file system tracing configured, plugins get a no-op OpenTelemetry, so the
        // context never holds null here.
        OpenTelemetry fileSystemOpenTelemetry = tracingProvider.telemetryForFileSystem().orElse(OpenTelemetry.noop());

        return new CatalogPluginContextProvider(resourceResolver, jmxNameCheck, fileSystemOpenTelemetry, serviceRegistry);
    }
}
