/*
 * Wires the Iceberg catalog into a Guice injector built on Airlift. It binds the catalog's Iceberg
 * configuration and registers the metadata cache and the namespace, table, lock and maintenance
 * services as singletons. It then registers the REST resource classes and a JSON provider with
 * JAX-RS. Being singletons, each service is created once, and every injection point shares that
 * instance and any state it keeps.
 */
package ru.valvario.catalog.iceberg;

import com.google.inject.Binder;
import com.google.inject.Scopes;

import io.airlift.configuration.AbstractConfigurationAwareModule;
import io.airlift.configuration.ConfigBinder;
import io.airlift.jaxrs.JaxrsBinder;

import org.weakref.jmx.guice.ExportBinder;

import ru.valvario.catalog.config.CatalogIcebergConfig;
import ru.valvario.catalog.iceberg.namespace.IcebergNamespaceService;
import ru.valvario.catalog.iceberg.rest.IcebergValvaRioResource;
import ru.valvario.catalog.iceberg.rest.IcebergConfigResource;
import ru.valvario.catalog.iceberg.rest.IcebergNamespaceResource;
import ru.valvario.catalog.iceberg.rest.IcebergOAuthResource;
import ru.valvario.catalog.iceberg.rest.IcebergRestJsonProvider;
import ru.valvario.catalog.iceberg.rest.IcebergTableResource;
import ru.valvario.catalog.iceberg.rest.IcebergTransactionResource;
import ru.valvario.catalog.iceberg.rest.IcebergViewResource;
import ru.valvario.catalog.iceberg.table.IcebergInternalTableService;
import ru.valvario.catalog.iceberg.table.IcebergMaintenanceService;
import ru.valvario.catalog.iceberg.table.IcebergTableLockService;
import ru.valvario.catalog.iceberg.table.IcebergTableMetadataCache;
import ru.valvario.catalog.iceberg.table.IcebergTableService;

public class IcebergModule
        extends AbstractConfigurationAwareModule
{
    @Override
    protected void setup(Binder binder)
    {
        // Binds the config class through Airlift so its values come from the server configuration
        // and can be injected into the services below.
        ConfigBinder.configBinder(binder).bindConfig(CatalogIcebergConfig.class);

        // The cache must be a singleton so the instance exported to JMX on the next line is the
        // same one the services use.
        binder.bind(IcebergTableMetadataCache.class).in(Scopes.SINGLETON);
        ExportBinder.newExporter(binder).export(IcebergTableMetadataCache.class).withGeneratedName();

        binder.bind(IcebergNamespaceService.class).in(Scopes.SINGLETON);
        binder.bind(IcebergInternalTableService.class).in(Scopes.SINGLETON);
        binder.bind(IcebergTableLockService.class).in(Scopes.SINGLETON);
        binder.bind(IcebergTableService.class).in(Scopes.SINGLETON);
        binder.bind(IcebergMaintenanceService.class).in(Scopes.SINGLETON);

        // Each resource class is registered with JAX-RS; ordering among these calls has no effect,
        // since Guice bindings are collected before the injector is built.
        JaxrsBinder.jaxrsBinder(binder).bind(IcebergOAuthResource.class);
        JaxrsBinder.jaxrsBinder(binder).bind(IcebergConfigResource.class);
        JaxrsBinder.jaxrsBinder(binder).bind(IcebergNamespaceResource.class);
        JaxrsBinder.jaxrsBinder(binder).bind(IcebergTableResource.class);
        JaxrsBinder.jaxrsBinder(binder).bind(IcebergViewResource.class);
        JaxrsBinder.jaxrsBinder(binder).bind(IcebergTransactionResource.class);
        JaxrsBinder.jaxrsBinder(binder).bind(IcebergValvaRioResource.class);
        // Registered through the same binder as the resources, so JAX-RS treats it as a provider
        // alongside them.
        JaxrsBinder.jaxrsBinder(binder).bind(IcebergRestJsonProvider.class);
    }
}
