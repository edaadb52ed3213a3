/*
 * Abstracts the per-database behavior the JDBC store needs: classifying constraint-violation
 * exceptions, reading UUID columns, rewriting SQL through forUpdate, and optional Jdbi setup,
 * which defaults to doing nothing.
 */
package ru.valvario.catalog.store.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

import org.jdbi.v3.core.Jdbi;

public interface SqlDialect {
    boolean isConstraintViolationException(Throwable e);

    UUID getUuid(ResultSet rs, String columnLabel) throws SQLException;

    String forUpdate(String sql);

    default void customizeJdbi(Jdbi jdbi) {
        // no-op
    }
}
