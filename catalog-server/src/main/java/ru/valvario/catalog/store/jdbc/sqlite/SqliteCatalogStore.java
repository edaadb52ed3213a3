/*
 * Adapts the shared JDBC catalog store to SQLite using the same three hooks: constraint errors are
 * detected from SQLite result codes, UUIDs are parsed from text, and the row-lock placeholder is
 * removed because SQLite has no such clause. The constructor only forwards injected dependencies.
 */
package ru.valvario.catalog.store.jdbc.sqlite;

import com.google.inject.Inject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.sqlite.SQLiteErrorCode;
import org.sqlite.SQLiteException;

import ru.valvario.catalog.config.store.CatalogStoreConfig;
import ru.valvario.catalog.store.jdbc.AbstractJdbcCatalogStore;
import ru.valvario.catalog.store.jdbc.JdbcCatalogStoreAccessor;

public class SqliteCatalogStore
        extends AbstractJdbcCatalogStore {
    /**
     * Built once at class load from every enum constant whose name starts with the constraint
     * prefix, covering both the generic code and its extended forms.
     */
    private static final Set<Integer> CONSTRAINT_VIOLATION_ERROR_CODES = Arrays.stream(SQLiteErrorCode.values())
            .filter(sqLiteErrorCode -> sqLiteErrorCode.name().startsWith("SQLITE_CONSTRAINT"))
            .map(sqLiteErrorCode -> sqLiteErrorCode.code)
            .collect(Collectors.toSet());

    @Inject
    public SqliteCatalogStore(final JdbcCatalogStoreAccessor jdbcCatalogStoreAccessor,
                              final CatalogStoreConfig catalogStoreConfig) {
        super(jdbcCatalogStoreAccessor, catalogStoreConfig);
    }

    @Override
    protected boolean isConstraintViolationExceptionInternal(final Throwable throwable) {
        // The exception's result code is compared by number against the collected set; non-SQLite
        // throwables give false.
        if (throwable instanceof SQLiteException sqLiteException) {
            return CONSTRAINT_VIOLATION_ERROR_CODES.contains(sqLiteException.getResultCode().code);
        }
        return false;
    }

    @Override
    protected UUID getUuid(final ResultSet row, final String columnLabel) throws SQLException {
        // A NULL column stays null, while text that is not a UUID makes fromString throw
        // IllegalArgumentException.
        String uuidStr = row.getString(columnLabel);
        return uuidStr != null ? UUID.fromString(uuidStr) : null;
    }

    @Override
    protected String forUpdate(final String sql) {
        // "SELECT * FROM t {for-update}" becomes "SELECT * FROM t"; trim only touches the ends, so
        // a placeholder in the middle leaves extra spaces.
        return sql.replace("{for-update}", "").trim();
    }
}
