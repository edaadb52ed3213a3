package ru.valvario.catalog.store.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

import ru.valvario.catalog.config.store.CatalogStoreConfig;

/**
 * Base of the database-specific catalog stores. It holds the accessor and the store settings, and
 * leaves to each database how it recognises a constraint violation, reads a UUID column and locks
 * the rows a query reads.
 */
public abstract class AbstractJdbcCatalogStore
{
    protected final JdbcCatalogStoreAccessor accessor;
    protected final CatalogStoreConfig config;

    protected AbstractJdbcCatalogStore(JdbcCatalogStoreAccessor accessor, CatalogStoreConfig config)
    {
        this.accessor = accessor;
        this.config = config;
    }

    /**
     * Tells whether this one throwable, not its causes, is the driver's constraint violation.
     */
    protected abstract boolean isConstraintViolationExceptionInternal(Throwable throwable);

    protected abstract UUID getUuid(ResultSet row, String columnLabel)
            throws SQLException;

    /**
     * Replaces the "{for-update}" placeholder of sql with the database's row-locking clause.
     */
    protected abstract String forUpdate(String sql);
}
