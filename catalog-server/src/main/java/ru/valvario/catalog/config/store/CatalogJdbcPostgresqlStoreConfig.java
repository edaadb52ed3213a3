/*
 * Holds the connection settings for a PostgreSQL catalog store, bound from "store.postgresql.*"
 * properties. Validation requires a non-empty JDBC URL and username. It also requires the URL to
 * resolve to the POSTGRESQL database type through JdbcDatabaseType. The password is optional and
 * is exposed as an Optional.
 */
package ru.valvario.catalog.config.store;

import io.airlift.configuration.Config;
import io.airlift.configuration.ConfigDescription;
import io.airlift.configuration.ConfigSecuritySensitive;

import jakarta.validation.constraints.AssertTrue;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.util.Optional;

import ru.valvario.catalog.store.jdbc.JdbcDatabaseType;

public class CatalogJdbcPostgresqlStoreConfig
{
    private String storePostgresqlJdbcUrl;
    private String storePostgresqlUsername;
    private String storePostgresqlPassword;

    @NotEmpty
    public String getStorePostgresqlJdbcUrl()
    {
        return storePostgresqlJdbcUrl;
    }

    @Config("store.postgresql.jdbc-url")
    @ConfigDescription("JDBC URL to connect to PostgreSQL instance")
    public CatalogJdbcPostgresqlStoreConfig setStorePostgresqlJdbcUrl(String storePostgresqlJdbcUrl)
    {
        this.storePostgresqlJdbcUrl = storePostgresqlJdbcUrl;
        return this;
    }

    /**
     * Holds only when resolveFromJdbcUrl returns a present POSTGRESQL value, since Optional.equals
     * compares both presence and content. An empty result or any other type fails validation with
     * this message.
     */
    @AssertTrue(message = "\"store.postgresql.jdbc-url\" should start with \"jdbc:postgresql\"")
    public boolean isStorePostgresqlJdbcUrlValid()
    {
        return Optional.of(JdbcDatabaseType.POSTGRESQL)
                .equals(JdbcDatabaseType.resolveFromJdbcUrl(storePostgresqlJdbcUrl));
    }

    @NotEmpty
    public String getStorePostgresqlUsername()
    {
        return storePostgresqlUsername;
    }

    @Config("store.postgresql.username")
    @ConfigDescription("Username to connect to PostgreSQL instance")
    public CatalogJdbcPostgresqlStoreConfig setStorePostgresqlUsername(String storePostgresqlUsername)
    {
        this.storePostgresqlUsername = storePostgresqlUsername;
        return this;
    }

    /**
     * An unset password gives an empty Optional rather than null.
     */
    @NotNull
    public Optional<String> getStorePostgresqlPassword()
    {
        return Optional.ofNullable(storePostgresqlPassword);
    }

    @Config("store.postgresql.password")
    @ConfigDescription("Password to connect to PostgreSQL instance")
    @ConfigSecuritySensitive
    public CatalogJdbcPostgresqlStoreConfig setStorePostgresqlPassword(String storePostgresqlPassword)
    {
        this.storePostgresqlPassword = storePostgresqlPassword;
        return this;
    }
}
