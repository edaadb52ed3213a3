/*
 * Gives the JDBC stores one shared Jdbi instance and runs the Flyway schema migration once at
 * start-up. Each call to execute opens a fresh handle and, when the database type defines one,
 * runs its set-schema statement first. It then runs the caller's command and closes the handle.
 * Failures come back as the cause carried by a NestedStoreException or, for anything else, as
 * CatalogInternalServerErrorException. Dialect-specific work is delegated to SqlDialect: the UUID
 * column reads, FOR UPDATE locking and batch deletes.
 */
package ru.valvario.catalog.store.jdbc;

import com.google.common.annotations.VisibleForTesting;
import com.google.inject.Inject;

import io.airlift.log.Logger;

import jakarta.annotation.PostConstruct;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Function;

import org.flywaydb.core.Flyway;
import org.flywaydb.core.api.MigrationVersion;
import org.flywaydb.core.api.configuration.FluentConfiguration;
import org.flywaydb.core.api.output.MigrateResult;
import org.jdbi.v3.core.ConnectionFactory;
import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.Jdbi;

import ru.valvario.catalog.spi.exception.CatalogInternalServerErrorException;
import ru.valvario.catalog.store.NestedStoreException;

public class JdbcAccessor
{
    private static final Logger log = Logger.get(JdbcAccessor.class);
    private static final String SCHEMA = "valvario_catalog";

    /**
     * Guards initialize so migration runs at most once per instance, even if initialize is called
     * from more than one thread. migrate itself is public and has no such guard.
     */
    private final AtomicBoolean initialized = new AtomicBoolean();
    private final SqlDialect sqlDialect;
    private final JdbcConnectionDetails connectionDetails;
    private final Jdbi jdbi;

    @Inject
    public JdbcAccessor(SqlDialect sqlDialect, JdbcConnectionDetails connectionDetails, ConnectionFactory connectionFactory)
    {
        this.sqlDialect = sqlDialect;
        this.connectionDetails = connectionDetails;
        this.jdbi = Jdbi.create(connectionFactory);
        // The dialect customizes the Jdbi instance before any handle is opened from it.
        this.sqlDialect.customizeJdbi(this.jdbi);
    }

    @PostConstruct
    public void initialize()
    {
        if (initialized.compareAndSet(false, true)) {
            this.migrate();
        }
    }

    public void migrate()
    {
        log.info("Started Flyway migration");
        // The migration scripts come from a classpath folder chosen by database type, so a
        // resource prefix p gives the location /jdbc/p.
        String location = String.format("/jdbc/%s", connectionDetails.databaseType().getResourcePrefix());
        FluentConfiguration flywayConfig = Flyway.configure()
                .dataSource(connectionDetails.url(), connectionDetails.user().orElse(null), connectionDetails.password().orElse(null))
                .jdbcProperties(connectionDetails.propertiesAsMap())
                .locations(location)
                .baselineOnMigrate(true)
                .baselineVersion("0")
                .target(MigrationVersion.LATEST)
                .failOnMissingLocations(true);
        // Flyway is only pointed at the valvario_catalog schema on databases that support schemas.
        // Otherwise it uses the connection's default.
        if (connectionDetails.supportSchemas()) {
            flywayConfig.schemas(SCHEMA);
        }
        Flyway flyway = flywayConfig.load();
        MigrateResult migrations = flyway.migrate();

        log.info("Completed Flyway migration for %s", migrations.migrationsExecuted);
    }

    public <T> T execute(Function<Handle, T> command)
    {
        try (Handle handle = jdbi.open()) {
            // Each command gets its own handle, closed when the command returns. The schema switch
            // runs first so unqualified table names resolve into valvario_catalog.
            return command.apply(withSchema(handle));
        }
        catch (NestedStoreException e) {
            throw e.getOriginalCause();
        }
        catch (Exception e) {
            // Everything else, including SQL and connection failures, is wrapped with the original
            // message and kept as the cause.
            throw new CatalogInternalServerErrorException(String.format("Failed to execute catalog store operation: %s", e.getMessage()), e);
        }
    }

    public void useHandle(Consumer<Handle> command)
    {
        execute(handle -> {
            command.accept(handle);
            return null; // Return null to match Function<Handle, Void>
        });
    }

    public boolean isConstraintViolationException(Throwable throwable)
    {
        // Walks the cause chain until the dialect recognises a constraint violation. If a
        // wrapper's cause is the dialect's violation exception, the result is true. The loop stops
        // at a null cause, or at an exception that is its own cause, so it cannot loop forever.
        while (!sqlDialect.isConstraintViolationException(throwable)) {
            Throwable cause = throwable.getCause();
            if (cause == null || cause == throwable) {
                return false;
            }
            throwable = cause;
        }
        return true;
    }

    public UUID getUuid(ResultSet rs, String columnLabel)
            throws SQLException
    {
        return sqlDialect.getUuid(rs, columnLabel);
    }

    public Optional<UUID> getOptionalUuid(ResultSet rs, String columnLabel)
            throws SQLException
    {
        return Optional.ofNullable(getUuid(rs, columnLabel));
    }

    /**
     * Get Long from ResultSet. Returns null if the value was null instead of the default value of zero.
     * @param rs result set
     * @param columnLabel column label
     * @return Long value or Null if null
     * @throws SQLException if something goes wrong
     */
    public Long getLongOrNull(ResultSet rs, String columnLabel)
            throws SQLException
    {
        // getLong yields 0 for SQL NULL, so wasNull has to be checked straight after this read,
        // before any other column is read.
        Long value = rs.getLong(columnLabel);
        if (rs.wasNull()) {
            value = null;
        }
        return value;
    }

    /**
     * Append "FOR UPDATE" to transaction if necessary to lock the selected rows.
     */
    public String forUpdate(String sql)
    {
        return sqlDialect.forUpdate(sql);
    }

    public String deleteBatchSql(String tableName, String condition)
    {
        return sqlDialect.deleteBatchSql(tableName, condition);
    }

    private Handle withSchema(Handle handle)
    {
        Optional<String> setSchemaSql = connectionDetails.databaseType().getSetSchemaSql();
        if (setSchemaSql.isPresent()) {
            // The dialect's template carries a %s placeholder that is filled with the schema name.
            String setSchemaCommand = String.format(setSchemaSql.get(), SCHEMA);
            handle.execute(setSchemaCommand);
        }
        return handle;
    }

    @VisibleForTesting
    public List<Map<String, Object>> dumpTable(String tableName)
    {
        // Going through execute means the schema switch applies. The overload below uses the
        // handle as given and runs no set-schema statement of its own.
        return execute((handle) -> dumpTable(handle, tableName));
    }

    @VisibleForTesting
    public List<Map<String, Object>> dumpTable(Handle handle, String tableName)
    {
        return handle.createQuery("SELECT * FROM " + tableName).mapToMap().stream().toList();
    }
}
