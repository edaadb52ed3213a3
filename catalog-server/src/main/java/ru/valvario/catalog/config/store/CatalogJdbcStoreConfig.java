/*
 * Holds the JDBC connection pool limits shared by the JDBC store configs: the maximum pool size
 * and how long pooled connections live. Both are bound from "store.jdbc-connection-pool.*"
 * properties.
 */
package ru.valvario.catalog.config.store;

import io.airlift.configuration.Config;
import io.airlift.configuration.ConfigDescription;
import io.airlift.units.Duration;

import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotNull;

import java.util.concurrent.TimeUnit;

public class CatalogJdbcStoreConfig
{
    /**
     * The default is four connections per available processor, capped at 64. For example, 8
     * processors give 32, and 16 or more give 64.
     */
    private int storeJdbcConnectionPoolSize = Math.min(64, 4 * Runtime.getRuntime().availableProcessors());
    private Duration storeJdbcConnectionPoolTtl = Duration.succinctDuration(5L, TimeUnit.MINUTES);

    /**
     * Validation accepts zero and rejects negative sizes.
     */
    @Min(0L)
    public int getStoreJdbcConnectionPoolSize()
    {
        return storeJdbcConnectionPoolSize;
    }

    @Config("store.jdbc-connection-pool.size")
    @ConfigDescription("Maximum number of connections in the JDBC connection pool")
    public CatalogJdbcStoreConfig setStoreJdbcConnectionPoolSize(int storeJdbcConnectionPoolSize)
    {
        this.storeJdbcConnectionPoolSize = storeJdbcConnectionPoolSize;
        return this;
    }

    @NotNull
    public Duration getStoreJdbcConnectionPoolTtl()
    {
        return storeJdbcConnectionPoolTtl;
    }

    @Config("store.jdbc-connection-pool.ttl")
    @ConfigDescription("TTl for pooled JDBC connections")
    public CatalogJdbcStoreConfig setStoreJdbcConnectionPoolTtl(Duration storeJdbcConnectionPoolTtl)
    {
        this.storeJdbcConnectionPoolTtl = storeJdbcConnectionPoolTtl;
        return this;
    }
}
