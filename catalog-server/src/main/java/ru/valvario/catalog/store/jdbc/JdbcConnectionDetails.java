package ru.valvario.catalog.store.jdbc;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Optional;
import java.util.Properties;

/**
 * How to reach the store database: its type, the JDBC URL, the optional credentials and the
 * driver properties that every connection is opened with. supportSchemas tells whether the store
 * tables live in their own schema (PostgreSQL) or in the connection's default one (SQLite).
 */
public record JdbcConnectionDetails(
        JdbcDatabaseType databaseType,
        String url,
        Optional<String> user,
        Optional<String> password,
        Properties properties,
        boolean supportSchemas)
{
    /**
     * The driver properties as a map, the form Flyway takes them in.
     */
    public Map<String, String> propertiesAsMap()
    {
        return Maps.fromProperties(properties);
    }
}
