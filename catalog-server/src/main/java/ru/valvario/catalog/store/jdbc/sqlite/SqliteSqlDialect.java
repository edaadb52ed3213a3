/*
 * Implements the dialect for SQLite. UUIDs are stored and read as text, row locking is dropped
 * from queries, and batched deletes go through rowid. Constraint violations are recognized by
 * SQLite result codes.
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
     * The set is built once from every SQLiteErrorCode whose name starts with SQLITE_CONSTRAINT,
     * so it covers the extended constraint codes as well as the base code.
     */
    private static final Set<Integer> CONSTRAINT_VIOLATION_ERROR_CODES =
            Arrays.stream(SQLiteErrorCode.values())
                    .filter((errorCode) -> errorCode.name().startsWith("SQLITE_CONSTRAINT"))
                    .map((errorCode) -> errorCode.code)
                    .collect(Collectors.toSet());

    @Override
    public boolean isConstraintViolationException(Throwable ex) {
        if (!(ex instanceof SQLiteException sex)) {
            return false;
        }

        // The result code's numeric value is compared, and an exception that is not itself a
        // SQLiteException gives false.
        return CONSTRAINT_VIOLATION_ERROR_CODES.contains(sex.getResultCode().code);
    }

    @Override
    public UUID getUuid(ResultSet rs, String columnLabel) throws SQLException {
        // A value that is not a valid UUID string makes UUID.fromString throw
        // IllegalArgumentException.
        String rawValue = rs.getString(columnLabel);

        if (rawValue != null) {
            return UUID.fromString(rawValue);
        }

        // A NULL column yields null rather than a parse error.
        return null;
    }

    /**
     * trim removes only leading and trailing whitespace, so a placeholder in the middle leaves an
     * extra space, which SQL ignores.
     */
    @Override
    public String forUpdate(String selectSql) {
        // SQLite has no "SELECT .. FOR UPDATE" clause, so the placeholder is dropped
        return selectSql.replace("{for-update}", "").trim();
    }

    /**
     * The caller must bind :batch_size, and the table name and where clause are inserted as raw
     * text.
     */
    @Override
    public String deleteBatchSql(String tableName, String whereClauseSql) {
        // rows of a batch are selected by rowid, since DELETE itself takes no LIMIT here
        return """
                WITH batch AS (
                    SELECT rowid AS row_id
                    FROM %s
                    WHERE %s
                    LIMIT :batch_size
                )
                DELETE FROM %s
                WHERE rowid IN (SELECT row_id FROM batch)
                """.formatted(tableName, whereClauseSql, tableName);
    }
}
