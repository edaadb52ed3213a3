/*
 * Chooses which catalog store backend to use and limits how many items a list operation may return
 * per page. Both settings are bound from "store.*" properties.
 */
package ru.valvario.catalog.config.store;

import io.airlift.configuration.Config;
import io.airlift.configuration.ConfigDescription;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotNull;

public class CatalogStoreConfig
{
    /**
     * SQLITE by default, so the SQLite settings apply unless store.type is set.
     */
    private Type storeType = Type.SQLITE;
    private int storeMaxPageSize = 10_000;

    @NotNull
    public Type getStoreType()
    {
        return storeType;
    }

    @Config("store.type")
    @ConfigDescription("Catalog store type. Allowed values: SQLITE, POSTGRESQL")
    public CatalogStoreConfig setStoreType(Type storeType)
    {
        this.storeType = storeType;
        return this;
    }

    /**
     * Validation accepts values from 1 through 65,536. The default is 10,000.
     */
    @Min(1L)
    @Max(65_536L)
    public int getStoreMaxPageSize()
    {
        return storeMaxPageSize;
    }

    @Config("store.max-page-size")
    @ConfigDescription("Maximum page size for list operations (zero or negative value makes make page size infinite)")
    public CatalogStoreConfig setStoreMaxPageSize(int storeMaxPageSize)
    {
        this.storeMaxPageSize = storeMaxPageSize;
        return this;
    }

    /**
     * Backend choices for store.type. Airlift converts the property text to one of these
     * constants.
     */
    public enum Type
    {
        SQLITE,
        POSTGRESQL,
    }
}
