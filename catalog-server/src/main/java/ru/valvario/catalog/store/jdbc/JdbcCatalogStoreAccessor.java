/*
 * Gives the catalog store its database access. migrate() applies Flyway scripts from a classpath
 * folder chosen by the database type. execute() runs a caller's function on a freshly opened Jdbi
 * handle that has first been pointed at the valvario_catalog schema. Failures are either unwrapped
 * or rewrapped, so callers see catalog exceptions.
 */
package ru.valvario.catalog.store.jdbc;

import com.google.inject.Inject;

import io.airlift.log.Logger;

import java.util.Optional;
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

public class JdbcCatalogStoreAccessor
{
    private static final Logger log = Logger.get(JdbcCatalogStoreAccessor.class);

    private static final String SCHEMA = "valvario_catalog";

    private final JdbcConnectionDetails connectionDetails;
    private final Jdbi jdbi;

    @Inject
    public JdbcCatalogStoreAccessor(
            JdbcConnectionDetails connectionDetails,
            ConnectionFactory connectionFactory)
    {
        this.connectionDetails = connectionDetails;
        this.jdbi = Jdbi.create(connectionFactory);
    }

    public void migrate()
    {
        log.info("Started Flyway migration");

        // The database type's resource prefix selects the script folder; a prefix p gives
        // "/jdbc/p".
        String location = String.format("/jdbc/%s", connectionDetails.databaseType().getResourcePrefix());

        // Baselining at version 0 lets migration start on a non-empty database that has no history
        // table, and every versioned script above 0 still runs. An absent user or password is
        // passed as null.
        FluentConfiguration flywayConfig = Flyway.configure()
                .dataSource(connectionDetails.url(), connectionDetails.user().orElse(null), connectionDetails.password().orElse(null))
                .jdbcProperties(connectionDetails.propertiesAsMap())
                .locations(location)
                .baselineOnMigrate(true)
                .baselineVersion("0")
                .target(MigrationVersion.LATEST)
                // Error on misconfigured locations:
                .failOnMissingLocations(true);

        // The schema is only set where the database supports schemas. Flyway then uses
        // valvario_catalog for the tables and its history.
        if (connectionDetails.supportSchemas()) {
            flywayConfig.schemas(SCHEMA);
        }

        Flyway flyway = flywayConfig.load();

        MigrateResult migrations = flyway.migrate();
        // This is the number of scripts applied in this run, which is zero when the database is
        // already current.
        log.info("Completed Flyway migration for %s", migrations.migrationsExecuted);
    }

    public <T> T execute(Function<Handle, T> command)
    {
        // The handle is closed once the command returns or throws, so a result must not read
        // lazily from it afterwards.
        try (Handle handle = jdbi.open()) {
            return command.apply(withSchema(handle));
        }
        catch (NestedStoreException e) {
            throw e.getOriginalCause();
        }
        catch (Exception e) {
            throw new CatalogInternalServerErrorException(String.format("Failed to execute catalog store operation: %s", e.getMessage()), e);
        }
    }

    public void execute(Consumer<Handle> command)
    {
        // Void commands reuse the same handle and error handling by returning null.
        execute(handle -> {
            command.accept(handle);
            return null;
        });
    }

    private Handle withSchema(Handle handle)
    {
        // Runs on every opened handle, for example "SET search_path TO valvario_catalog". For
        // SQLite nothing is executed.
        Optional<String> setSchemaSql = connectionDetails.databaseType().getSetSchemaSql();
        if (setSchemaSql.isPresent()) {
            String setSchemaCommand = String.format(setSchemaSql.get(), SCHEMA);
            handle.execute(setSchemaCommand);
        }
        return handle;
    }
}
