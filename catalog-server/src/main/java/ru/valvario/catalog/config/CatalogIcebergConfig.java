/*
 * Holds one Iceberg maintenance setting, how often materialized CTE cleanup runs, bound from its
 * property and checked on the getter.
 */
package ru.valvario.catalog.config;

import io.airlift.configuration.Config;
import io.airlift.configuration.ConfigDescription;
import io.airlift.units.Duration;
import io.airlift.units.MinDuration;

import jakarta.validation.constraints.NotNull;

import java.util.concurrent.TimeUnit;

public class CatalogIcebergConfig
{
    /**
     * A one-minute default built from TimeUnit rather than parsed from text, equal to
     * Duration.valueOf("1m").
     */
    private Duration maintenanceCteMaterializationCleanupInterval = new Duration(1, TimeUnit.MINUTES);

    /**
     * Null, or anything under one second such as 500ms, fails validation.
     */
    @NotNull
    @MinDuration("1s")
    public Duration getMaintenanceCteMaterializationCleanupInterval()
    {
        return maintenanceCteMaterializationCleanupInterval;
    }

    @Config("iceberg.maintenance.cte-materialization.cleanup-interval")
    @ConfigDescription("How often to perform materialized CTE cleanup")
    public CatalogIcebergConfig setMaintenanceCteMaterializationCleanupInterval(Duration maintenanceCteMaterializationCleanupInterval)
    {
        this.maintenanceCteMaterializationCleanupInterval = maintenanceCteMaterializationCleanupInterval;
        return this;
    }
}
