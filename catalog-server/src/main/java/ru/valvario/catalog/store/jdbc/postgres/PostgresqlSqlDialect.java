/*
 * Implements the dialect for PostgreSQL. It classifies errors by SQLSTATE, reads UUIDs natively,
 * turns the {for-update} placeholder into real row locking, and deletes in batches keyed on ctid.
 * It also registers a Jdbi argument factory for UUID parameters.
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

    /**
     * Each code is matched exactly against the exception's SQLSTATE.
     */
    private static final Set<String> CONSTRAINT_VIOLATION_SQL_STATES_CODES = Set.of(
            "23000",
            "23001",
            "23502",
            "23503",
            "23505",
            "23514",
            "23P01"
    );

    @Override
    public boolean isConstraintViolationException(Throwable ex) {
        // Only the throwable itself is tested, so a PSQLException wrapped as the cause of another
        // exception yields false.
        if (!(ex instanceof PSQLException pex)) {
            return false;
        }

        return CONSTRAINT_VIOLATION_SQL_STATES_CODES.contains(pex.getSQLState());
    }

    @Override
    public UUID getUuid(ResultSet rs, String columnLabel) throws SQLException {
        // The driver maps the column straight to UUID, and SQL NULL comes back as null.
        return rs.getObject(columnLabel, UUID.class);
    }

    @Override
    public String forUpdate(String selectSql) {
        // String.replace substitutes every occurrence of the placeholder.
        return selectSql.replace("{for-update}", "FOR UPDATE");
    }

    @Override
    public String deleteBatchSql(String tableName, String whereClauseSql) {
        // The subquery picks at most :batch_size rows, which the caller must bind, and the outer
        // DELETE matches them by ctid. The table name and where clause are inserted as raw text.
        return """
                DELETE FROM %s target
                USING (
                    SELECT ctid
                    FROM %s
                    WHERE %s
                    LIMIT :batch_size
                ) batch
                WHERE target.ctid = batch.ctid
                """.formatted(tableName, tableName, whereClauseSql);
    }

    @Override
    public void customizeJdbi(Jdbi jdbi) {
        // Without this, Jdbi has no UUID-specific binding from this dialect.
        jdbi.registerArgument(new UUIDArgumentFactory());
    }

    private static class UUIDArgumentFactory extends SetObjectArgumentFactory {
        public UUIDArgumentFactory() {
            // UUID parameters are bound through setObject with Types.OTHER.
            super(Collections.singletonMap(UUID.class, Types.OTHER));
        }
    }
}
