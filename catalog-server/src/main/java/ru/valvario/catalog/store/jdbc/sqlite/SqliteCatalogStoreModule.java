/*
 * Guice wiring for the SQLite store. It binds the store configuration and the SQLite dialect as a
 * singleton, and it provides connection details for a file-based database. The parent directory of
 * the database file is created before the URL is built. The connection properties turn on
 * foreign-key enforcement, write-ahead logging and a configured busy timeout.
 */
package ru.valvario.catalog.store.jdbc.sqlite;

import com.google.inject.Binder;
import com.google.inject.Provides;
import com.google.inject.Scopes;
import com.google.inject.Singleton;

import io.airlift.configuration.ConfigBinder;

import java.io.File;
import java.nio.file.Files;
import java.util.Optional;

import org.sqlite.SQLiteConfig;

import ru.valvario.catalog.config.store.CatalogJdbcSqliteStoreConfig;
import ru.valvario.catalog.spi.exception.CatalogInternalServerErrorException;
import ru.valvario.catalog.store.jdbc.JdbcConnectionDetails;
import ru.valvario.catalog.store.jdbc.JdbcDatabaseType;
import ru.valvario.catalog.store.jdbc.SqlDialect;

public class SqliteCatalogStoreModule implements com.google.inject.Module {
    @Override
    public void configure(Binder binder) {
        ConfigBinder.configBinder(binder).bindConfig(CatalogJdbcSqliteStoreConfig.class);
        binder.bind(SqlDialect.class).to(SqliteSqlDialect.class).in(Scopes.SINGLETON);
    }

    @Provides
    @Singleton
    public static JdbcConnectionDetails getConnectionDetails(CatalogJdbcSqliteStoreConfig config) {
        createDatabaseDirectory(config.getStoreSqlitePath());

        String jdbcUrl = "jdbc:sqlite:" + config.getStoreSqlitePath();
        SQLiteConfig sqliteConfig = new SQLiteConfig();
        sqliteConfig.enforceForeignKeys(true);
        sqliteConfig.setJournalMode(SQLiteConfig.JournalMode.WAL);
        sqliteConfig.setBusyTimeout(config.getStoreSqliteBusyTimeout());

        // Username and password are empty for SQLite; the URL alone names the local database file.
        return new JdbcConnectionDetails(
                JdbcDatabaseType.SQLITE, jdbcUrl, Optional.empty(), Optional.empty(), sqliteConfig.toProperties(), false);
    }

    /**
     * getParentFile returns null for a bare name such as "catalog.db", so no directory is created
     * in that case. createDirectories succeeds when the directory already exists, and any failure
     * is rethrown as an internal server error naming the file.
     */
    private static void createDatabaseDirectory(File databaseFile) {
        File dir = databaseFile.getParentFile();
        if (dir != null) {
            try {
                Files.createDirectories(dir.toPath());
            } catch (Exception e) {
                throw new CatalogInternalServerErrorException(
                        String.format(
                                "Failed to create parent directory for SQLite database file %s: %s", databaseFile, e.getMessage()),
                        e);
            }
        }
    }
}
