/*
 * Implements the dialect for SQLite: constraint errors are matched by result code, UUIDs are read
 * from text columns, and the {for-update} placeholder is removed.
 */
package ru.valvario.catalog.store.jdbc.sqlite;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.sqlite.SQLiteErrorCode;
import org.sqlite.SQLiteException;

import ru.valvario.catalog.store.jdbc.SqlDialect;

public class SqliteSqlDialect implements SqlDialect {
    /**
     * Collects, once at class load, the numeric codes of every SQLiteErrorCode whose name begins
     * with SQLITE_CONSTRAINT, covering the base code and its extended variants.
     */
    private static final Set<Integer> CONSTRAINT_VIOLATION_ERROR_CODES =
            Arrays.stream(SQLiteErrorCode.values())
                    .filter(value -> value.name().startsWith("SQLITE_CONSTRAINT"))
                    .map(value -> value.code)
                    .collect(Collectors.toSet());

    @Override
    public boolean isConstraintViolationException(Throwable e) {
        if (e instanceof SQLiteException sqliteException) {
            return CONSTRAINT_VIOLATION_ERROR_CODES.contains(sqliteException.getResultCode().code);
        }

        return false;
    }

    @Override
    public UUID getUuid(ResultSet rs, String columnLabel) throws SQLException {
        String value = rs.getString(columnLabel);
        // A SQL NULL becomes a null UUID; malformed text makes UUID.fromString throw
        // IllegalArgumentException.
        return value != null ? UUID.fromString(value) : null;
    }

    @Override
    public String forUpdate(String sql) {
        // trim removes whitespace left at either end, so "SELECT ... {for-update}" comes back
        // without a trailing space.
        return sql.replace("{for-update}", "").trim();
    }
}
