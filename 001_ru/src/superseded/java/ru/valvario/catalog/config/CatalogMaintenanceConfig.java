/*
 * Carries the limits for maintenance operations and the settings for the Spark engine that runs
 * them. Each is bound from a maintenance.* property through an Airlift @Config setter and
 * validated by the constraints on its getter. The numeric limits and durations have defaults and
 * lower bounds, while the Spark image and home have neither a default nor a constraint.
 */
package ru.valvario.catalog.config;

import io.airlift.configuration.Config;
import io.airlift.configuration.ConfigDescription;
import io.airlift.units.Duration;
import io.airlift.units.MinDuration;

import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotNull;

public class CatalogMaintenanceConfig
{
    /**
     * Defaults of 8 concurrent operations and 5 tolerated errors; the lower bounds are on the
     * getters.
     */
    private int maintenanceMaxActiveOperations = 8;
    private int maintenanceMaxOperationErrors = 5;

    /**
     * Defaults of 30 days of history and a one-minute cleanup period.
     */
    private Duration maintenanceHistoryMaxAge = Duration.valueOf("30d");
    private Duration maintenanceHistoryCleanupInterval = Duration.valueOf("1m");

    /**
     * Both stay null until configured, and nothing here validates them, so code that reads them
     * must handle null.
     */
    private String sparkMaintenanceImage;
    private String sparkHome;

    /**
     * At least one active operation must be allowed; 0 fails validation.
     */
    @Min(1)
    public int getMaintenanceMaxActiveOperations()
    {
        return maintenanceMaxActiveOperations;
    }

    @Config("maintenance.max-active-operations")
    @ConfigDescription("Maximum number of concurrent active maintenance operations")
    public CatalogMaintenanceConfig setMaintenanceMaxActiveOperations(int maintenanceMaxActiveOperations)
    {
        this.maintenanceMaxActiveOperations = maintenanceMaxActiveOperations;
        return this;
    }

    /**
     * The 30d default is well above the 1d floor; a value such as 12h fails.
     */
    @NotNull
    @MinDuration("1d")
    public Duration getMaintenanceHistoryMaxAge()
    {
        return maintenanceHistoryMaxAge;
    }

    @Config("maintenance.history.max-age")
    @ConfigDescription("Maximum age of completed maintenance operations")
    public CatalogMaintenanceConfig setMaintenanceHistoryMaxAge(Duration maintenanceHistoryMaxAge)
    {
        this.maintenanceHistoryMaxAge = maintenanceHistoryMaxAge;
        return this;
    }

    /**
     * 0 is accepted, unlike the active-operations limit, so the smallest error budget is zero.
     */
    @Min(0)
    public int getMaintenanceMaxOperationErrors()
    {
        return maintenanceMaxOperationErrors;
    }

    @Config("maintenance.max-operation-errors")
    @ConfigDescription("Maximum number of errors allowed during the multi-object operation execution. After reaching this number, the operation will be automatically canceled.")
    public CatalogMaintenanceConfig setMaintenanceMaxOperationErrors(int maintenanceMaxOperationErrors)
    {
        this.maintenanceMaxOperationErrors = maintenanceMaxOperationErrors;
        return this;
    }

    /**
     * Has a floor of 1s, which the 1m default passes.
     */
    @NotNull
    @MinDuration("1s")
    public Duration getMaintenanceHistoryCleanupInterval()
    {
        return maintenanceHistoryCleanupInterval;
    }

    @Config("maintenance.history.cleanup-interval")
    @ConfigDescription("How often to perform materialized CTE cleanup")
    public CatalogMaintenanceConfig setMaintenanceHistoryCleanupInterval(Duration maintenanceHistoryCleanupInterval)
    {
        this.maintenanceHistoryCleanupInterval = maintenanceHistoryCleanupInterval;
        return this;
    }

    public String getMaintenanceEngineSparkImage()
    {
        return sparkMaintenanceImage;
    }

    @Config("maintenance.engine.spark.image")
    @ConfigDescription("Spark maintenance docker image name")
    public CatalogMaintenanceConfig setMaintenanceEngineSparkImage(String image)
    {
        this.sparkMaintenanceImage = image;
        return this;
    }

    public String getMaintenanceEngineSparkHome()
    {
        return sparkHome;
    }

    @Config("maintenance.engine.spark.home")
    @ConfigDescription("Spark home for spark maintenance operations launch.")
    public CatalogMaintenanceConfig setMaintenanceEngineSparkHome(final String sparkHome)
    {
        this.sparkHome = sparkHome;
        return this;
    }
}
