/*
 * Lists the supported database kinds, each with its JDBC URL prefix, a resource prefix and an
 * optional statement that selects a schema.
 */
package ru.valvario.catalog.store.jdbc;

import java.util.Optional;

public enum JdbcDatabaseType
{
    SQLITE("jdbc:sqlite", "sqlite", Optional.empty()),
    /**
     * The value is a format template whose %s takes the schema name. SQLite has no such statement,
     * so its entry is empty.
     */
    POSTGRESQL("jdbc:postgresql", "postgresql", Optional.of("SET search_path TO %s"));

    private final String jdbcUrlPrefix;
    private final String resourcePrefix;
    private final Optional<String> setSchemaSql;

    JdbcDatabaseType(String jdbcUrlPrefix, String resourcePrefix, Optional<String> setSchemaSql)
    {
        this.jdbcUrlPrefix = jdbcUrlPrefix;
        this.resourcePrefix = resourcePrefix;
        this.setSchemaSql = setSchemaSql;
    }

    public static Optional<JdbcDatabaseType> resolveFromJdbcUrl(String jdbcUrl)
    {
        // A null URL, or one that matches no prefix, gives empty. Otherwise the first constant
        // whose prefix starts the URL wins; for example, jdbc:sqlite:catalog.db resolves to
        // SQLITE.
        if (jdbcUrl != null) {
            for (JdbcDatabaseType type : JdbcDatabaseType.values()) {
                if (jdbcUrl.startsWith(type.getJdbcUrlPrefix())) {
                    return Optional.of(type);
                }
            }
        }
        return Optional.empty();
    }

    public String getJdbcUrlPrefix()
    {
        return jdbcUrlPrefix;
    }

    public String getResourcePrefix()
    {
        return resourcePrefix;
    }

    public Optional<String> getSetSchemaSql()
    {
        return setSchemaSql;
    }
}
