/*
 * Holds the SQLite store settings, bound from "store.sqlite.*" properties: the database file
 * location and how long to wait while the file is locked. Each setter returns this for chaining,
 * and validation runs on the getters.
 */
package ru.valvario.catalog.config.store;

import io.airlift.configuration.Config;
import io.airlift.configuration.ConfigDescription;

import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotNull;

import java.io.File;

public class CatalogJdbcSqliteStoreConfig
{
    /**
     * The default path is relative, so it resolves against the process working directory.
     */
    private File storeSqlitePath = new File("catalog-store/sqlite.db");
    private int storeSqliteBusyTimeout = 60000;

    @NotNull
    public File getStoreSqlitePath()
    {
        return storeSqlitePath;
    }

    @Config("store.sqlite.path")
    @ConfigDescription("Path to SQLite database file")
    public CatalogJdbcSqliteStoreConfig setStoreSqlitePath(File storeSqlitePath)
    {
        this.storeSqlitePath = storeSqlitePath;
        return this;
    }

    /**
     * Validation accepts zero. As the property description notes, small values make concurrent
     * updates more likely to fail with SQLITE_BUSY.
     */
    @Min(0L)
    public int getStoreSqliteBusyTimeout()
    {
        return storeSqliteBusyTimeout;
    }

    @Config("store.sqlite.busy-timeout")
    @ConfigDescription("Waiting time when the database file is locked. With small timeout concurrent updates may fail with SQLITE_BUSY error.")
    public CatalogJdbcSqliteStoreConfig setStoreSqliteBusyTimeout(int storeSqliteBusyTimeout)
    {
        this.storeSqliteBusyTimeout = storeSqliteBusyTimeout;
        return this;
    }
}
