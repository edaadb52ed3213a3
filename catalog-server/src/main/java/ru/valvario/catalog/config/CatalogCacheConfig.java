/*
 * Sets the size limits and lifetimes for the principal cache and the Iceberg table metadata cache,
 * bound from cache.* properties. Each value is an Airlift DataSize or Duration parsed from
 * property text such as "64MB" or "12h".
 */
package ru.valvario.catalog.config;

import io.airlift.configuration.Config;
import io.airlift.configuration.ConfigDescription;
import io.airlift.units.DataSize;
import io.airlift.units.Duration;

import jakarta.validation.constraints.NotNull;

import static io.airlift.units.DataSize.Unit.GIGABYTE;
import static io.airlift.units.DataSize.Unit.MEGABYTE;

public class CatalogCacheConfig
{
    /**
     * Defaults: 32 MB and one day for principals.
     */
    private DataSize cachePrincipalSize = DataSize.of(32, MEGABYTE);
    private Duration cachePrincipalTtl = Duration.valueOf("1d");

    /**
     * Defaults: 1 GB and one day for table metadata.
     */
    private DataSize cacheIcebergTableMetadataSize = DataSize.of(1, GIGABYTE);
    private Duration cacheIcebergTableMetadataTtl = Duration.valueOf("1d");

    /**
     * Like the other three getters, this one rejects only null; there is no lower bound, so a 0B
     * size or a 0s TTL passes validation.
     */
    @NotNull
    public DataSize getCachePrincipalSize()
    {
        return cachePrincipalSize;
    }

    @Config("cache.principal.size")
    @ConfigDescription("Principal cache size in bytes")
    public CatalogCacheConfig setCachePrincipalSize(DataSize cachePrincipalSize)
    {
        this.cachePrincipalSize = cachePrincipalSize;
        return this;
    }

    @NotNull
    public Duration getCachePrincipalTtl()
    {
        return cachePrincipalTtl;
    }

    @Config("cache.principal.ttl")
    @ConfigDescription("Principal cache TTL")
    public CatalogCacheConfig setCachePrincipalTtl(Duration cachePrincipalTtl)
    {
        this.cachePrincipalTtl = cachePrincipalTtl;
        return this;
    }

    @NotNull
    public DataSize getCacheIcebergTableMetadataSize()
    {
        return cacheIcebergTableMetadataSize;
    }

    @Config("cache.iceberg-table-metadata.size")
    @ConfigDescription("Iceberg object metadata cache size in bytes")
    public CatalogCacheConfig setCacheIcebergTableMetadataSize(DataSize cacheIcebergTableMetadataSize)
    {
        this.cacheIcebergTableMetadataSize = cacheIcebergTableMetadataSize;
        return this;
    }

    @NotNull
    public Duration getCacheIcebergTableMetadataTtl()
    {
        return cacheIcebergTableMetadataTtl;
    }

    @Config("cache.iceberg-table-metadata.ttl")
    @ConfigDescription("Iceberg object metadata cache TTL")
    public CatalogCacheConfig setCacheIcebergTableMetadataTtl(Duration cacheIcebergTableMetadataTtl)
    {
        this.cacheIcebergTableMetadataTtl = cacheIcebergTableMetadataTtl;
        return this;
    }
}
