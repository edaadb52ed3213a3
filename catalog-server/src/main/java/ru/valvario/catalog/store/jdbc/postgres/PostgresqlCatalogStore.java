/*
 * Adapts the shared JDBC catalog store to PostgreSQL through three hooks the base class calls:
 * spotting constraint-violation errors, reading UUID columns, and expanding the row-lock
 * placeholder in SQL text. Injected dependencies go straight to the base class.
 */
package ru.valvario.catalog.store.jdbc.postgres;

import com.google.inject.Inject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;
import java.util.UUID;

import org.postgresql.util.PSQLException;

import ru.valvario.catalog.config.store.CatalogStoreConfig;
import ru.valvario.catalog.store.jdbc.AbstractJdbcCatalogStore;
import ru.valvario.catalog.store.jdbc.JdbcCatalogStoreAccessor;

public class PostgresqlCatalogStore
        extends AbstractJdbcCatalogStore {
    /**
     * Matching uses exact SQLSTATE strings, so any state not listed here is not treated as a
     * constraint violation.
     */
    private static final Set<String> CONSTRAINT_VIOLATION_SQL_STATES_CODES = Set.of(
            // integrity constraint violation
            "23000",
            // restrict violation
            "23001",
            // not null violation
            "23502",
            // foreign key violation
            "23503",
            // unique violation
            "23505",
            // check violation
            "23514",
            // exclusion violation
            "23P01");

    @Inject
    public PostgresqlCatalogStore(final JdbcCatalogStoreAccessor jdbcCatalogStoreAccessor,
                                  final CatalogStoreConfig catalogStoreConfig) {
        super(jdbcCatalogStoreAccessor, catalogStoreConfig);
    }

    @Override
    protected boolean isConstraintViolationExceptionInternal(final Throwable throwable) {
        // Any other throwable, a plain SQLException or null gives false.
        if (throwable instanceof PSQLException psqlException) {
            return CONSTRAINT_VIOLATION_SQL_STATES_CODES.contains(psqlException.getSQLState());
        }
        return false;
    }

    @Override
    protected UUID getUuid(final ResultSet row, final String columnLabel) throws SQLException {
        // The driver returns a uuid column as UUID directly, and SQL NULL as null.
        return row.getObject(columnLabel, UUID.class);
    }

    @Override
    protected String forUpdate(String sql) {
        // Every placeholder becomes a row lock, so "SELECT ... WHERE id = ? {for-update}" locks
        // the matched rows until the transaction ends.
        return sql.replace("{for-update}", "FOR UPDATE");
    }
}
