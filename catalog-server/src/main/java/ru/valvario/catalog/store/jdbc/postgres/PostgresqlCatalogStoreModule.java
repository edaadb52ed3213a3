/*
 * Guice wiring for the PostgreSQL store. It binds the store configuration and the PostgreSQL
 * dialect as a singleton, and it provides one set of connection details built from that
 * configuration.
 */
package ru.valvario.catalog.store.jdbc.postgres;

import com.google.common.base.Verify;
import com.google.inject.Binder;
import com.google.inject.Provides;
import com.google.inject.Scopes;
import com.google.inject.Singleton;

import io.airlift.configuration.ConfigBinder;

import java.util.Optional;
import java.util.Properties;

import ru.valvario.catalog.config.store.CatalogJdbcPostgresqlStoreConfig;
import ru.valvario.catalog.store.jdbc.JdbcConnectionDetails;
import ru.valvario.catalog.store.jdbc.JdbcDatabaseType;
import ru.valvario.catalog.store.jdbc.SqlDialect;

public class PostgresqlCatalogStoreModule implements com.google.inject.Module {
    @Override
    public void configure(Binder binder) {
        ConfigBinder.configBinder(binder).bindConfig(CatalogJdbcPostgresqlStoreConfig.class);
        binder.bind(SqlDialect.class).to(PostgresqlSqlDialect.class).in(Scopes.SINGLETON);
    }

    @Provides
    @Singleton
    public static JdbcConnectionDetails getConnectionDetails(CatalogJdbcPostgresqlStoreConfig config) {
        // The database type is resolved from the JDBC URL rather than fixed. When no type matches,
        // Verify.verify throws a VerifyException naming the URL, and the injector fails to create
        // the details.
        Optional<JdbcDatabaseType> type = JdbcDatabaseType.resolveFromJdbcUrl(config.getStorePostgresqlJdbcUrl());
        Verify.verify(
                type.isPresent(),
                "Failed to determine database type for URL " + config.getStorePostgresqlJdbcUrl());

        Properties properties = new Properties();
        properties.put("user", config.getStorePostgresqlUsername());
        // The password property is set only when one is configured, so an absent password leaves
        // just "user" in the properties handed to the driver.
        if (config.getStorePostgresqlPassword().isPresent()) {
            properties.put("password", config.getStorePostgresqlPassword().get());
        }

        // Username and password are also passed separately as optionals, alongside the properties
        // that carry them.
        return new JdbcConnectionDetails(
                type.get(),
                config.getStorePostgresqlJdbcUrl(),
                Optional.of(config.getStorePostgresqlUsername()),
                config.getStorePostgresqlPassword(),
                properties,
                true);
    }
}
