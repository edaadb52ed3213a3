/*
 * Holds the limits and intervals for catalog maintenance: how many operations may run at once, how
 * many errors one operation tolerates, how long finished operations and policy evaluation logs are
 * kept, how often history cleanup and policy evaluation run, how many threads and rows per batch
 * policy work uses, and where Spark operations get their image and home. Airlift fills each field
 * by calling the @Config setter whose property key is present, and absent keys keep the field
 * initializer defaults. The jakarta constraints on the getters are checked after binding, so an
 * out-of-range value fails startup instead of reaching the maintenance services.
 */
package ru.valvario.catalog.config;

import io.airlift.configuration.Config;
import io.airlift.configuration.ConfigDescription;
import io.airlift.units.Duration;
import io.airlift.units.MinDuration;

import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotNull;

/**
 * Setters return this so that a config can be built by hand with chained calls as well as bound
 * from properties.
 */
public class CatalogMaintenanceConfig {
  private int maintenanceMaxActiveOperations = 8;
  private int maintenanceMaxOperationErrors = 5;
  private Duration maintenanceHistoryMaxAge = Duration.valueOf("30d");
  private Duration maintenanceHistoryCleanupInterval = Duration.valueOf("1m");
  /**
   * The Spark image and home have no default and no constraint, so callers get null when the
   * property is absent.
   */
  private String sparkMaintenanceImage;
  private String sparkHome;
  private Duration maintenancePolicyEvaluationCycleInterval = Duration.valueOf("60s");

  /**
   * Computed once per instance from the JVM's processor count, e.g. 4 available processors give 8
   * evaluation threads; an explicit property replaces it.
   */
  private int maintenancePolicyEvaluationPoolSize = Runtime.getRuntime().availableProcessors() * 2;

  private Duration maintenancePolicyEvaluationLogRetention = Duration.valueOf("14d");

  private int maintenancePolicyDeletionBatchSize = 5000;

  @Min(1)
  public int getMaintenanceMaxActiveOperations() {
    return maintenanceMaxActiveOperations;
  }

  @Config("maintenance.max-active-operations")
  @ConfigDescription("Maximum number of concurrent active maintenance operations")
  public CatalogMaintenanceConfig setMaintenanceMaxActiveOperations(int maintenanceMaxActiveOperations) {
    this.maintenanceMaxActiveOperations = maintenanceMaxActiveOperations;
    return this;
  }

  @NotNull
  @MinDuration("1d")
  public Duration getMaintenanceHistoryMaxAge() {
    return maintenanceHistoryMaxAge;
  }

  @Config("maintenance.history.max-age")
  @ConfigDescription("Maximum age of completed maintenance operations")
  public CatalogMaintenanceConfig setMaintenanceHistoryMaxAge(Duration maintenanceHistoryMaxAge) {
    this.maintenanceHistoryMaxAge = maintenanceHistoryMaxAge;
    return this;
  }

  @Min(0)
  public int getMaintenanceMaxOperationErrors() {
    return maintenanceMaxOperationErrors;
  }

  @Config("maintenance.max-operation-errors")
  @ConfigDescription("Maximum number of errors allowed during the multi-object operation execution. After reaching this number, the operation will be automatically canceled.")
  public CatalogMaintenanceConfig setMaintenanceMaxOperationErrors(int maintenanceMaxOperationErrors) {
    this.maintenanceMaxOperationErrors = maintenanceMaxOperationErrors;
    return this;
  }

  /**
   * The one-second floor keeps a zero or sub-second cleanup interval from being accepted.
   */
  @NotNull
  @MinDuration("1s")
  public Duration getMaintenanceHistoryCleanupInterval() {
    return maintenanceHistoryCleanupInterval;
  }

  @Config("maintenance.history.cleanup-interval")
  @ConfigDescription("How often to perform materialized CTE cleanup")
  public CatalogMaintenanceConfig setMaintenanceHistoryCleanupInterval(Duration maintenanceHistoryCleanupInterval) {
    this.maintenanceHistoryCleanupInterval = maintenanceHistoryCleanupInterval;
    return this;
  }

  /**
   * Neither Spark getter carries a validation annotation, so a missing image or home is not caught
   * at startup.
   */
  public String getMaintenanceEngineSparkImage() {
    return sparkMaintenanceImage;
  }

  @Config("maintenance.engine.spark.image")
  @ConfigDescription("Spark maintenance docker image name")
  public CatalogMaintenanceConfig setMaintenanceEngineSparkImage(String image) {
    this.sparkMaintenanceImage = image;
    return this;
  }

  public String getMaintenanceEngineSparkHome() {
    return sparkHome;
  }

  @Config("maintenance.engine.spark.home")
  @ConfigDescription("Spark home for spark maintenance operations launch.")
  public CatalogMaintenanceConfig setMaintenanceEngineSparkHome(String sparkHome) {
    this.sparkHome = sparkHome;
    return this;
  }

  @NotNull
  @MinDuration("1s")
  public Duration getMaintenancePolicyEvaluationCycleInterval() {
    return maintenancePolicyEvaluationCycleInterval;
  }

  @ConfigDescription("Interval between maintenance policy evaluation cycles")
  @Config("maintenance.policy.evaluation-cycle-interval")
  public CatalogMaintenanceConfig setMaintenancePolicyEvaluationCycleInterval(Duration maintenancePolicyEvaluationCycleInterval) {
    this.maintenancePolicyEvaluationCycleInterval = maintenancePolicyEvaluationCycleInterval;
    return this;
  }

  /**
   * Explicit values below 1 fail validation; the computed default is at least 2 because
   * availableProcessors() never returns less than one.
   */
  @Min(1)
  public int getMaintenancePolicyEvaluationPoolSize() {
    return maintenancePolicyEvaluationPoolSize;
  }

  @ConfigDescription("Number of threads evaluating maintenance trigger conditions")
  @Config("maintenance.policy.evaluation-pool-size")
  public CatalogMaintenanceConfig setMaintenancePolicyEvaluationPoolSize(int maintenancePolicyEvaluationPoolSize) {
    this.maintenancePolicyEvaluationPoolSize = maintenancePolicyEvaluationPoolSize;
    return this;
  }

  /**
   * Retention below one day is rejected, so evaluation log rows are kept for at least a day.
   */
  @NotNull
  @MinDuration("1d")
  public Duration getMaintenancePolicyEvaluationLogRetention() {
    return maintenancePolicyEvaluationLogRetention;
  }

  @ConfigDescription("Maximum age of policy rules evaluation log")
  @Config("maintenance.policy.evaluation-log-retention")
  public CatalogMaintenanceConfig setMaintenancePolicyEvaluationLogRetention(Duration maintenancePolicyEvaluationLogRetention) {
    this.maintenancePolicyEvaluationLogRetention = maintenancePolicyEvaluationLogRetention;
    return this;
  }

  @Min(1)
  public int getMaintenancePolicyDeletionBatchSize() {
    return maintenancePolicyDeletionBatchSize;
  }

  @ConfigDescription("Batch size for background deletion cleanup of policy state and evaluation log rows")
  @Config("maintenance.policy.deletion-batch-size")
  public CatalogMaintenanceConfig setMaintenancePolicyDeletionBatchSize(int maintenancePolicyDeletionBatchSize) {
    this.maintenancePolicyDeletionBatchSize = maintenancePolicyDeletionBatchSize;
    return this;
  }
}
