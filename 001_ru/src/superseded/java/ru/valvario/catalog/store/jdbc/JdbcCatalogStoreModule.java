/*
 * Wires the JDBC-backed catalog store into Guice by binding the JDBC store configuration, a single
 * shared JdbcAccessor and one singleton JDBC implementation per store interface, then installing
 * the module passed in by the caller. When store tracing is enabled in the catalog configuration,
 * public methods of classes marked Traceable are wrapped with a tracing interceptor. Two provider
 * methods build the connection factory the accessor uses, pooling connections through Hikari when
 * a positive pool size is configured.
 */
package ru.valvario.catalog.store.jdbc;

import com.google.inject.Binder;
import com.google.inject.Module;
import com.google.inject.Provides;
import com.google.inject.Scopes;
import com.google.inject.Singleton;
import com.google.inject.matcher.Matcher;
import com.google.inject.matcher.Matchers;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import io.airlift.configuration.AbstractConfigurationAwareModule;
import io.airlift.configuration.ConfigBinder;

import java.lang.reflect.AccessFlag;
import java.lang.reflect.Method;

import org.jdbi.v3.core.ConnectionFactory;

import ru.valvario.catalog.config.CatalogConfig;
import ru.valvario.catalog.config.store.CatalogJdbcStoreConfig;
import ru.valvario.catalog.store.ComputeEngineStore;
import ru.valvario.catalog.store.FileSystemStore;
import ru.valvario.catalog.store.IcebergCatalogStore;
import ru.valvario.catalog.store.IcebergNamespaceStore;
import ru.valvario.catalog.store.IcebergObjectStore;
import ru.valvario.catalog.store.MaintenanceJobStore;
import ru.valvario.catalog.store.MaintenanceOperationStore;
import ru.valvario.catalog.store.ObjectGroupStore;
import ru.valvario.catalog.store.PrincipalStore;
import ru.valvario.catalog.store.PrivilegeStore;
import ru.valvario.catalog.store.SecurityProviderStore;
import ru.valvario.catalog.store.StoreTracingInterceptor;

public class JdbcCatalogStoreModule
        extends AbstractConfigurationAwareModule {
    /**
     * Installed at the end of setup, so its bindings join the same injector as the store bindings.
     */
    private final Module baseModule;

    public JdbcCatalogStoreModule(Module baseModule)
    {
        this.baseModule = baseModule;
    }

    @Override
    protected void setup(Binder binder) {
        ConfigBinder.configBinder(binder).bindConfig(CatalogJdbcStoreConfig.class);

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

        binder.bind(SecurityProviderStore.class).to(JdbcSecurityProviderStore.class).in(Scopes.SINGLETON);

        // Catalog configuration is read while the module is still being set up, because the
        // decision to bind the interceptor has to be made before the injector exists.
        CatalogConfig catalogConfig = buildConfigObject(CatalogConfig.class);

        if (catalogConfig.getTelemetryEnabled().traceStore()) {
            StoreTracingInterceptor tracingInterceptor = new StoreTracingInterceptor();
            // The interceptor is created here rather than by Guice, so requestInjection is needed
            // for its TracingProvider setter to run; without it the tracer would stay null.
            binder.requestInjection(tracingInterceptor);
            // Matches any class carrying Traceable and, within it, only public methods; as with
            // any Guice interception, it applies only to instances Guice constructs.
            binder.bindInterceptor(
                    Matchers.annotatedWith(StoreTracingInterceptor.Traceable.class),
                    (Matcher<Method>)
                            method -> method.accessFlags().contains(AccessFlag.PUBLIC),
                    tracingInterceptor
            );
        }

        super.install(baseModule);
    }

    @Provides
    @Singleton
    public static JdbcDirectConnectionFactory getDirectConnectionFactory(JdbcConnectionDetails connectionDetails) {
        return new JdbcDirectConnectionFactory(connectionDetails);
    }

    /**
     * A pool size of 0 or less selects plain direct connections. With size 10 and a five-minute
     * TTL, the result is a Hikari pool of at most 10 connections, opened through the direct
     * factory via JdbcDirectDataSource, whose idle ones are retired after 300000 ms.
     */
    @Provides
    @Singleton
    public static ConnectionFactory getConnectionFactory(JdbcDirectConnectionFactory directConnectionFactory, CatalogJdbcStoreConfig config) {
        if (config.getStoreJdbcConnectionPoolSize() > 0) {
            HikariConfig hikariConfig = new HikariConfig();
            hikariConfig.setMaximumPoolSize(config.getStoreJdbcConnectionPoolSize());
            hikariConfig.setIdleTimeout(config.getStoreJdbcConnectionPoolTtl().toMillis());
            hikariConfig.setDataSource(new JdbcDirectDataSource(directConnectionFactory));
            HikariDataSource dataSource = new HikariDataSource(hikariConfig);
            return new JdbcHikariDataSourceConnectionFactory(dataSource);
        }

        return directConnectionFactory;
    }
}
