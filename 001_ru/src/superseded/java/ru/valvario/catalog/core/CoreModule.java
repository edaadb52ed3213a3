/*
 * Guice module that wires the catalog core: it binds three configuration classes, installs the
 * resource and compute engine modules, and registers the principal, privilege, authorization,
 * audit, file system, Iceberg catalog, object group, security provider, maintenance and
 * internationalization services, each as a singleton. Guice collects all bindings before it
 * creates any object, so the order of calls in setup does not decide construction order.
 * Dependencies between these services are resolved by injection.
 */
package ru.valvario.catalog.core;

import com.google.inject.Binder;

import io.airlift.configuration.AbstractConfigurationAwareModule;

import ru.valvario.catalog.CurrentTimeSupplier;
import ru.valvario.catalog.config.CatalogCacheConfig;
import ru.valvario.catalog.config.CatalogConfig;
import ru.valvario.catalog.config.CatalogMaintenanceConfig;
import ru.valvario.catalog.core.computeengine.ComputeEngineModule;
import ru.valvario.catalog.core.filesystem.FileSystemService;
import ru.valvario.catalog.core.i18n.InternationalizationService;
import ru.valvario.catalog.core.maintenance.MaintenanceOperationService;
import ru.valvario.catalog.core.objectgroup.ObjectGroupService;
import ru.valvario.catalog.core.principal.JwtTokenManager;
import ru.valvario.catalog.core.principal.PrincipalRoleIdService;
import ru.valvario.catalog.core.principal.PrincipalService;
import ru.valvario.catalog.core.principal.cache.PrincipalServiceCache;
import ru.valvario.catalog.core.resource.ResourceModule;
import ru.valvario.catalog.core.security.audit.AuditManager;
import ru.valvario.catalog.core.security.authorization.Authorizer;
import ru.valvario.catalog.core.security.authorization.PrivilegeInternalService;
import ru.valvario.catalog.core.security.authorization.PrivilegeService;
import ru.valvario.catalog.core.security.authorization.SystemAuthorizer;
import ru.valvario.catalog.core.security.authorization.SystemAuthorizerServices;
import ru.valvario.catalog.core.security.authorization.SystemAuthorizerServicesImpl;
import ru.valvario.catalog.core.security.provider.SecurityProviderService;
import ru.valvario.catalog.iceberg.catalog.IcebergCatalogService;

import static com.google.inject.Scopes.SINGLETON;
import static io.airlift.configuration.ConfigBinder.configBinder;
import static org.weakref.jmx.guice.ExportBinder.newExporter;

/**
 * Guice module configuring and binding core services for Cedrus Catalog.
 * <p>
 * This module is responsible for setting up the foundational components and services required for the operation of the catalog.
 * It includes configurations for catalog and cache purposes, as well as bindings for services like JWT token management,
 * authorization, auditing, and others.
 * It ensures that all necessary components are instantiated with the correct scopes (e.g., singleton)
 * and dependencies are properly injected.
 */
public class CoreModule
        extends AbstractConfigurationAwareModule
{
    @Override
    protected void setup(Binder binder)
    {
        // Each config class is bound so that it can be injected, filled with values read from the
        // application's configuration properties.
        configBinder(binder).bindConfig(CatalogConfig.class);
        configBinder(binder).bindConfig(CatalogCacheConfig.class);
        configBinder(binder).bindConfig(CatalogMaintenanceConfig.class);

        binder.install(new ResourceModule());

        binder.bind(JwtTokenManager.class).in(SINGLETON);
        // Code that injects SystemAuthorizerServices receives SystemAuthorizerServicesImpl. The
        // singleton scope applies to the interface binding, so every such injection point shares
        // one instance.
        binder.bind(SystemAuthorizerServices.class).to(SystemAuthorizerServicesImpl.class).in(SINGLETON);
        // Requests through the Authorizer interface are served by SystemAuthorizer, likewise as
        // one shared instance.
        binder.bind(Authorizer.class).to(SystemAuthorizer.class).in(SINGLETON);
        binder.bind(AuditManager.class).in(SINGLETON);
        binder.bind(CurrentTimeSupplier.class).in(SINGLETON);

        binder.bind(PrincipalServiceCache.class).in(SINGLETON);
        // Publishes the cache as a JMX bean under a name generated from its class. Because of the
        // singleton binding above, the exported object is the same instance the services use.
        newExporter(binder).export(PrincipalServiceCache.class).withGeneratedName();
        binder.bind(PrincipalRoleIdService.class).in(SINGLETON);
        binder.bind(PrincipalService.class).in(SINGLETON);
        binder.bind(PrivilegeInternalService.class).in(SINGLETON);
        binder.bind(PrivilegeService.class).in(SINGLETON);

        binder.bind(FileSystemService.class).in(SINGLETON);
        binder.bind(IcebergCatalogService.class).in(SINGLETON);
        binder.bind(ObjectGroupService.class).in(SINGLETON);

        binder.bind(SecurityProviderService.class).in(SINGLETON);

        // Installs the compute engine bindings through the base module's install method instead of
        // calling the binder directly.
        install(new ComputeEngineModule());

        binder.bind(MaintenanceOperationService.class).in(SINGLETON);

        binder.bind(InternationalizationService.class).in(SINGLETON);
    }
}
