/*
 * A Guice module that binds CatalogStoreConfig, reads it while the module is set up, and installs
 * the JDBC store module wrapped around the SQLite or PostgreSQL variant that the configured store
 * type selects.
 */
package ru.valvario.catalog.store;

import com.google.inject.Binder;

import io.airlift.configuration.AbstractConfigurationAwareModule;

import ru.valvario.catalog.config.store.CatalogStoreConfig;
import ru.valvario.catalog.spi.exception.CatalogInternalServerErrorException;
import ru.valvario.catalog.store.jdbc.JdbcCatalogStoreModule;
import ru.valvario.catalog.store.jdbc.postgres.PostgresqlCatalogStoreModule;
import ru.valvario.catalog.store.jdbc.sqlite.SqliteCatalogStoreModule;

import static io.airlift.configuration.ConfigBinder.configBinder;

public class CatalogStoreModule
        extends AbstractConfigurationAwareModule {
    @Override
    protected void setup(Binder binder) {
        // Binding first exposes the config to injection, and buildConfigObject then reads the same
        // properties immediately, so the store choice is fixed at module setup.
        configBinder(binder).bindConfig(CatalogStoreConfig.class);
        CatalogStoreConfig storeConfig = buildConfigObject(CatalogStoreConfig.class);
        // Only the two listed types install a store; any other value makes setup throw a
        // CatalogInternalServerErrorException that names the type.
        switch (storeConfig.getStoreType()) {
            case SQLITE:
                // Both cases share JdbcCatalogStoreModule and differ only in the database-specific
                // module passed into it.
                super.install(new JdbcCatalogStoreModule(new SqliteCatalogStoreModule()));
                break;
            case POSTGRESQL:
                super.install(new JdbcCatalogStoreModule(new PostgresqlCatalogStoreModule()));
                break;
            default:
                throw new CatalogInternalServerErrorException("Unsupported catalog store: " + storeConfig.getStoreType());
        }
    }
}
