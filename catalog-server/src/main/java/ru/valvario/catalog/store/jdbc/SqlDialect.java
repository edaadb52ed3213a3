/*
 * Isolates the database-specific parts of the JDBC store: spotting constraint violations, reading
 * UUID columns, resolving the {for-update} placeholder, building batched deletes and optionally
 * configuring Jdbi.
 */
package ru.valvario.catalog.store.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

import org.jdbi.v3.core.Jdbi;

public interface SqlDialect {

    boolean isConstraintViolationException(Throwable ex);

    UUID getUuid(ResultSet rs, String columnLabel) throws SQLException;

    String forUpdate(String selectSql);

    String deleteBatchSql(String tableName, String whereClauseSql);

    default void customizeJdbi(Jdbi jdbi) {
        // do nothing
    }
}
