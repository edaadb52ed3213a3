/*
 * Opens JDBI handles over the injected connection factory, runs the Flyway migrations once at
 * startup, and executes store commands with a per-handle schema switch and uniform exception
 * translation. Stores call execute with a lambda that receives a ready handle, and the handle is
 * closed when the lambda returns or throws. Dialect-specific behaviour, such as reading UUIDs,
 * detecting constraint violations and adding row locks, is delegated to the SqlDialect.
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

public class JdbcAccessor {
    private static final Logger log = Logger.get(JdbcAccessor.class);
    private static final String SCHEMA = "valvario_catalog";

    /**
     * Guards initialize so that repeated lifecycle calls migrate only once; calling migrate
     * directly bypasses this guard.
     */
    private final AtomicBoolean initialized = new AtomicBoolean();
    private final SqlDialect sqlDialect;
    private final JdbcConnectionDetails connectionDetails;
    private final Jdbi jdbi;

    @Inject
    public JdbcAccessor(
            SqlDialect sqlDialect,
            JdbcConnectionDetails connectionDetails,
            ConnectionFactory connectionFactory) {
        this.sqlDialect = sqlDialect;
        this.connectionDetails = connectionDetails;
        this.jdbi = Jdbi.create(connectionFactory);

        // Dialect hooks are applied once here, before any handle is opened.
        sqlDialect.customizeJdbi(jdbi);
    }

    @PostConstruct
    public void initialize() {
        if (initialized.compareAndSet(false, true)) {
            migrate();
        }
    }

    public void migrate() {
        log.info("Started Flyway migration");

        // Migration scripts come from a classpath folder per database type; a resource prefix p
        // gives the location /jdbc/p.
        String location = String.format("/jdbc/%s", connectionDetails.databaseType().getResourcePrefix());
        // baselineOnMigrate with baseline version 0 lets Flyway adopt a database that has tables
        // but no history table, and failOnMissingLocations stops startup when the folder for this
        // database type does not exist.
        FluentConfiguration flywayConfig = Flyway.configure()
                .dataSource(connectionDetails.url(), connectionDetails.user().orElse(null), connectionDetails.password().orElse(null))
                .jdbcProperties(connectionDetails.propertiesAsMap())
                .locations(location)
                .baselineOnMigrate(true)
                .baselineVersion("0")
                .target(MigrationVersion.LATEST)
                .failOnMissingLocations(true);

        // Databases without schema support keep their default namespace; otherwise Flyway manages
        // and tracks the valvario_catalog schema.
        if (connectionDetails.supportSchemas()) {
            flywayConfig.schemas(SCHEMA);
        }

        Flyway flyway = flywayConfig.load();
        MigrateResult migrations = flyway.migrate();

        log.info("Completed Flyway migration for %s", migrations.migrationsExecuted);
    }

    /**
     * Any exception from the command except NestedStoreException becomes a
     * CatalogInternalServerErrorException carrying the original message; NestedStoreException is
     * unwrapped so a store can surface its own exception past this translation.
     */
    public <T> T execute(Function<Handle, T> command) {
        try {
            try (Handle handle = jdbi.open()) {
                return command.apply(withSchema(handle));
            }
        }
        catch (NestedStoreException e) {
            throw e.getOriginalCause();
        }
        catch (Exception e) {
            throw new CatalogInternalServerErrorException(
                    String.format("Failed to execute catalog store operation: %s", e.getMessage()), e);
        }
    }

    /**
     * Adapts a void command to the function form, so it gets the same handle lifecycle and
     * exception translation.
     */
    public void execute(Consumer<Handle> command) {
        execute(handle -> {
            command.accept(handle);
            return null;
        });
    }

    /**
     * Walks the cause chain until the dialect recognises a constraint violation; for example, a
     * wrapper around a unique-key SQLException returns true on the second step. It returns false
     * at the end of the chain or at an exception that is its own cause.
     */
    public boolean isConstraintViolationException(Throwable t) {
        while (!sqlDialect.isConstraintViolationException(t)) {
            Throwable cause = t.getCause();
            if (cause == null || cause == t) {
                return false;
            }

            t = cause;
        }

        return true;
    }

    public UUID getUuid(ResultSet rs, String columnLabel) throws SQLException {
        return sqlDialect.getUuid(rs, columnLabel);
    }

    public Optional<UUID> getOptionalUuid(ResultSet rs, String columnLabel) throws SQLException {
        return Optional.ofNullable(getUuid(rs, columnLabel));
    }

    /**
     * getLong returns 0 for SQL NULL, so wasNull is what tells a stored 0 apart from a missing
     * value.
     */
    public Long getLongOrNull(ResultSet rs, String columnLabel) throws SQLException {
        long value = rs.getLong(columnLabel);
        return rs.wasNull() ? null : value;
    }

    public String forUpdate(String sql) {
        return sqlDialect.forUpdate(sql);
    }

    /**
     * Runs on every opened handle, so each connection, whether new or reused from a pool, points
     * at the catalog schema before the command runs; the dialect's SQL template receives the
     * schema name through %s.
     */
    private Handle withSchema(Handle handle) {
        Optional<String> setSchemaSql = connectionDetails.databaseType().getSetSchemaSql();
        if (setSchemaSql.isPresent()) {
            String setSchemaCommand = String.format(setSchemaSql.get(), SCHEMA);
            handle.execute(setSchemaCommand);
        }

        return handle;
    }

    @VisibleForTesting
    public List<Map<String, Object>> dumpTable(String tableName) {
        return execute(handle -> dumpTable(handle, tableName));
    }

    /**
     * Returns every row as a column-to-value map, using the caller's handle so it can run
     * alongside other work on that handle.
     */
    @VisibleForTesting
    public List<Map<String, Object>> dumpTable(Handle handle, String tableName) {
        return handle.createQuery("SELECT * FROM " + tableName)
                .mapToMap()
                .stream().toList();
    }
}
