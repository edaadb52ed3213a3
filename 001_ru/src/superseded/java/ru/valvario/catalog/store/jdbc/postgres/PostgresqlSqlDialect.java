/*
 * Implements the dialect for PostgreSQL. A constraint violation is recognized by the SQLState of a
 * PSQLException, and UUIDs are read natively through getObject. The {for-update} placeholder
 * becomes a FOR UPDATE clause, and customizeJdbi registers a factory so that UUID arguments are
 * bound with setObject and SQL type OTHER.
 */
package ru.valvario.catalog.store.jdbc.postgres;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Collections;
import java.util.Set;
import java.util.UUID;

import org.jdbi.v3.core.Jdbi;
import org.jdbi.v3.core.argument.SetObjectArgumentFactory;
import org.postgresql.util.PSQLException;

import ru.valvario.catalog.store.jdbc.SqlDialect;

public class PostgresqlSqlDialect implements SqlDialect {
    private static final Set<String> CONSTRAINT_VIOLATION_SQL_STATES_CODES =
            Set.of(
                    // Integrity Constraint Violation
                    "23000",
                    // RESTRICT VIOLATION
                    "23001",
                    // NOT NULL VIOLATION
                    "23502",
                    // FOREIGN KEY VIOLATION
                    "23503",
                    // UNIQUE VIOLATION
                    "23505",
                    // CHECK VIOLATION
                    "23514",
                    // EXCLUSION VIOLATION
                    "23P01");

    @Override
    public boolean isConstraintViolationException(Throwable e) {
        // Only the exception object itself is examined; causes are not inspected, so a wrapper
        // around a PSQLException, or any other type, yields false.
        if (e instanceof PSQLException psqlException) {
            return CONSTRAINT_VIOLATION_SQL_STATES_CODES.contains(psqlException.getSQLState());
        }

        return false;
    }

    @Override
    public UUID getUuid(ResultSet rs, String columnLabel) throws SQLException {
        return rs.getObject(columnLabel, UUID.class);
    }

    @Override
    public String forUpdate(String sql) {
        // Replaces every occurrence, so "SELECT * FROM t WHERE id = :id {for-update}" ends with
        // "FOR UPDATE". Text without the placeholder is returned unchanged.
        return sql.replace("{for-update}", "FOR UPDATE");
    }

    @Override
    public void customizeJdbi(Jdbi jdbi) {
        jdbi.registerArgument(new UUIDArgumentFactory());
    }

    /**
     * Maps UUID to Types.OTHER, so the driver receives the UUID object through setObject with that
     * type code.
     */
    private static class UUIDArgumentFactory extends SetObjectArgumentFactory {
        public UUIDArgumentFactory() {
            super(Collections.singletonMap(UUID.class, Types.OTHER));
        }
    }
}
