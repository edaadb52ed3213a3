/*
 * Assembles the catalog server's core dependency graph: it registers three configuration classes
 * for property binding, installs the resource and compute-engine modules, and binds the security,
 * principal, privilege, file system, Iceberg, object group, OIDC, maintenance and i18n services as
 * injector-wide singletons. Two objects are also published over JMX, the principal cache and the
 * maintenance operation statistics; the statistics come from the maintenance operation service
 * through a provider method rather than being constructed by Guice.
 */
package ru.valvario.catalog.core;

import com.google.inject.Binder;
import com.google.inject.Provides;
import com.google.inject.Scopes;
import com.google.inject.Singleton;

import io.airlift.configuration.AbstractConfigurationAwareModule;
import io.airlift.configuration.ConfigBinder;

import org.weakref.jmx.guice.ExportBinder;

import ru.valvario.catalog.CurrentTimeSupplier;
import ru.valvario.catalog.config.CatalogCacheConfig;
import ru.valvario.catalog.config.CatalogConfig;
import ru.valvario.catalog.config.CatalogMaintenanceConfig;
import ru.valvario.catalog.core.computeengine.ComputeEngineModule;
import ru.valvario.catalog.core.filesystem.FileSystemService;
import ru.valvario.catalog.core.i18n.InternationalizationService;
import ru.valvario.catalog.core.maintenance.MaintenanceOperationService;
import ru.valvario.catalog.core.maintenance.MaintenanceOperationStats;
import ru.valvario.catalog.core.maintenance.MaintenancePolicyService;
import ru.valvario.catalog.core.maintenance.MaintenanceTriggerEvaluationService;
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
import ru.valvario.catalog.server.oidc.OpenIDConnectService;

public class CoreModule extends AbstractConfigurationAwareModule {
  @Override
  protected void setup(Binder binder) {
    // Binding a config class makes it injectable and runs airlift's property binding and
    // validation, so a bad maintenance value stops injector creation.
    ConfigBinder.configBinder(binder).bindConfig(CatalogConfig.class);
    ConfigBinder.configBinder(binder).bindConfig(CatalogCacheConfig.class);
    ConfigBinder.configBinder(binder).bindConfig(CatalogMaintenanceConfig.class);
    binder.install(new ResourceModule());

    binder.bind(JwtTokenManager.class).in(Scopes.SINGLETON);
    // Interface-to-implementation bindings: anything injecting SystemAuthorizerServices or
    // Authorizer receives the one shared implementation instance.
    binder.bind(SystemAuthorizerServices.class).to(SystemAuthorizerServicesImpl.class).in(Scopes.SINGLETON);
    binder.bind(Authorizer.class).to(SystemAuthorizer.class).in(Scopes.SINGLETON);
    binder.bind(AuditManager.class).in(Scopes.SINGLETON);
    binder.bind(CurrentTimeSupplier.class).in(Scopes.SINGLETON);

    binder.bind(PrincipalServiceCache.class).in(Scopes.SINGLETON);
    // The export uses a name generated from the class and resolves the instance through the
    // singleton binding on the line above.
    ExportBinder.newExporter(binder).export(PrincipalServiceCache.class).withGeneratedName();

    binder.bind(PrincipalRoleIdService.class).in(Scopes.SINGLETON);
    binder.bind(PrincipalService.class).in(Scopes.SINGLETON);

    binder.bind(PrivilegeInternalService.class).in(Scopes.SINGLETON);
    binder.bind(PrivilegeService.class).in(Scopes.SINGLETON);

    binder.bind(FileSystemService.class).in(Scopes.SINGLETON);
    binder.bind(IcebergCatalogService.class).in(Scopes.SINGLETON);

    binder.bind(ObjectGroupService.class).in(Scopes.SINGLETON);
    binder.bind(SecurityProviderService.class).in(Scopes.SINGLETON);
    binder.bind(OpenIDConnectService.class).in(Scopes.SINGLETON);

    // Goes through the base class's install instead of binder.install, so a configuration-aware
    // module receives this module's configuration factory before it is installed.
    install(new ComputeEngineModule());

    binder.bind(MaintenanceOperationService.class).in(Scopes.SINGLETON);
    binder.bind(MaintenanceTriggerEvaluationService.class).in(Scopes.SINGLETON);
    binder.bind(MaintenancePolicyService.class).in(Scopes.SINGLETON);
    // The stats object is exported here but bound only by the @Provides method below; without that
    // provider the export would have no instance to resolve.
    ExportBinder.newExporter(binder).export(MaintenanceOperationStats.class).withGeneratedName();
    binder.bind(InternationalizationService.class).in(Scopes.SINGLETON);
  }

  @Provides
  @Singleton
  public MaintenanceOperationStats maintenanceOperationStats(MaintenanceOperationService maintenanceOperationService) {
    return maintenanceOperationService.stats();
  }
}
