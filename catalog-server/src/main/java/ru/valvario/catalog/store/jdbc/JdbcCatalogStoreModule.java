/*
 * Wires the JDBC storage layer into Guice. It binds the store configuration, a single shared
 * JdbcAccessor and each store interface to its JDBC implementation as a singleton. When store
 * tracing is enabled in CatalogConfig, it also intercepts public methods of classes annotated with
 * StoreTracingInterceptor.Traceable. The provider methods build a JDBC connection factory from
 * JdbcConnectionDetails. They wrap it in a Hikari pool when a positive pool size is configured,
 * and use it directly otherwise. Finally, it installs the module passed to the constructor.
 */
package ru.valvario.catalog.store.jdbc;

import com.google.inject.Binder;
import com.google.inject.Module;
import com.google.inject.Provides;
import com.google.inject.Scopes;
import com.google.inject.Singleton;
import com.google.inject.matcher.Matchers;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import io.airlift.configuration.AbstractConfigurationAwareModule;
import io.airlift.configuration.ConfigBinder;

import java.lang.reflect.AccessFlag;

import org.jdbi.v3.core.ConnectionFactory;

import ru.valvario.catalog.config.CatalogConfig;
import ru.valvario.catalog.config.store.CatalogJdbcStoreConfig;
import ru.valvario.catalog.store.ComputeEngineStore;
import ru.valvario.catalog.store.EventListenerStore;
import ru.valvario.catalog.store.FileSystemStore;
import ru.valvario.catalog.store.IcebergCatalogStore;
import ru.valvario.catalog.store.IcebergNamespaceStore;
import ru.valvario.catalog.store.IcebergObjectStore;
import ru.valvario.catalog.store.MaintenanceJobStore;
import ru.valvario.catalog.store.MaintenanceOperationStore;
import ru.valvario.catalog.store.MaintenancePolicyStore;
import ru.valvario.catalog.store.MaintenanceRuleStateStore;
import ru.valvario.catalog.store.ObjectGroupStore;
import ru.valvario.catalog.store.PrincipalStore;
import ru.valvario.catalog.store.PrivilegeStore;
import ru.valvario.catalog.store.SecurityProviderStore;
import ru.valvario.catalog.store.StoreTracingInterceptor;

public class JdbcCatalogStoreModule
        extends AbstractConfigurationAwareModule
{
    private final Module baseModule;

    public JdbcCatalogStoreModule(Module baseModule)
    {
        this.baseModule = baseModule;
    }

    @Override
    protected void setup(Binder binder)
    {
        ConfigBinder.configBinder(binder).bindConfig(CatalogJdbcStoreConfig.class);
        // As a singleton, the accessor and its once-only migration guard are shared by every
        // store, so migration runs once per injector.
        binder.bind(JdbcAccessor.class).in(Scopes.SINGLETON);
        binder.bind(PrincipalStore.class).to(JdbcPrincipalStore.class).in(Scopes.SINGLETON);
        binder.bind(PrivilegeStore.class).to(JdbcPrivilegeStore.class).in(Scopes.SINGLETON);
        binder.bind(FileSystemStore.class).to(JdbcFileSystemStore.class).in(Scopes.SINGLETON);
        binder.bind(ComputeEngineStore.class).to(JdbcComputeEngineStore.class).in(Scopes.SINGLETON);
        binder.bind(ObjectGroupStore.class).to(JdbcObjectGroupStore.class).in(Scopes.SINGLETON);
        binder.bind(IcebergCatalogStore.class).to(JdbcIcebergCatalogStore.class).in(Scopes.SINGLETON);
        binder.bind(IcebergNamespaceStore.class).to(JdbcIcebergNamespaceStore.class).in(Scopes.SINGLETON);
        binder.bind(IcebergObjectStore.class).to(JdbcIcebergObjectStore.class).in(Scopes.SINGLETON);
        binder.bind(MaintenanceOperationStore.class).to(JdbcMaintenanceOperationStore.class).in(Scopes.SINGLETON);
        binder.bind(MaintenanceJobStore.class).to(JdbcMaintenanceJobStore.class).in(Scopes.SINGLETON);
        binder.bind(MaintenancePolicyStore.class).to(JdbcMaintenancePolicyStore.class).in(Scopes.SINGLETON);
        binder.bind(MaintenanceRuleStateStore.class).to(JdbcMaintenanceRuleStateStore.class).in(Scopes.SINGLETON);
        binder.bind(SecurityProviderStore.class).to(JdbcSecurityProviderStore.class).in(Scopes.SINGLETON);
        binder.bind(EventListenerStore.class).to(JdbcEventListenerStore.class).in(Scopes.SINGLETON);

        // The tracing decision is read from configuration while the module is being set up, so it
        // cannot change after the injector is built.
        if (buildConfigObject(CatalogConfig.class).getTelemetryEnabled().traceStore()) {
            StoreTracingInterceptor interceptor = new StoreTracingInterceptor();
            // The interceptor is created with new, so Guice only fills in its injected members
            // because of this request.
            binder.requestInjection(interceptor);
            // Two conditions must both hold: the class must carry the Traceable annotation, and
            // the method must be public. Non-public methods of a traced class are not intercepted.
            binder.bindInterceptor(Matchers.annotatedWith(StoreTracingInterceptor.Traceable.class), method -> method.accessFlags().contains(AccessFlag.PUBLIC), interceptor);
        }

        // Installed through the configuration-aware base class, so a configuration-aware module
        // passed in shares this module's configuration.
        super.install(baseModule);
    }

    @Provides
    @Singleton
    public static JdbcDirectConnectionFactory getDirectConnectionFactory(JdbcConnectionDetails connectionDetails)
    {
        // A single direct factory is shared, both as the pooled connection source and as the
        // unpooled fallback.
        return new JdbcDirectConnectionFactory(connectionDetails);
    }

    @Provides
    @Singleton
    public static ConnectionFactory getConnectionFactory(JdbcDirectConnectionFactory directConnectionFactory, CatalogJdbcStoreConfig connectionPoolConfig)
    {
        // A positive pool size switches on pooling. With a size of 10 and a time-to-live of five
        // minutes, Hikari gets at most ten connections and an idle timeout of 300000 ms. A size of
        // zero or less skips pooling.
        if (connectionPoolConfig.getStoreJdbcConnectionPoolSize() > 0) {
            HikariConfig config = new HikariConfig();
            config.setMaximumPoolSize(connectionPoolConfig.getStoreJdbcConnectionPoolSize());
            config.setIdleTimeout(connectionPoolConfig.getStoreJdbcConnectionPoolTtl().toMillis());
            // Hikari draws its physical connections from the same direct factory, so pooled and
            // unpooled setups use identical connection details.
            config.setDataSource(new JdbcDirectDataSource(directConnectionFactory));
            HikariDataSource dataSource = new HikariDataSource(config);

            return new JdbcHikariDataSourceConnectionFactory(dataSource);
        }
        else {
            // Without a pool, the Jdbi handles in JdbcAccessor take connections straight from the
            // direct factory.
            return directConnectionFactory;
        }
    }
}
