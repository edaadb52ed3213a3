/*
 * Immutable record of one maintenance job: its name, an operation config, a JobScheduleConfig, a
 * target object group name, owner, run-as identity, description and two nullable Long execution
 * times. Jackson reads it through the @JsonCreator constructor, matching each hyphenated key to a
 * parameter, and writes it through getters annotated with the same keys. Renaming a key on only
 * one side would break round-tripping. The two nested configs are bound by their own classes'
 * mappings. The Builder gathers values in any order and hands all nine to the constructor, which
 * stores them without checks.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Objects;

@JsonTypeName("MaintenanceJobInfo")
public class MaintenanceJobInfo {

  private final String jobName;

  private final MaintenanceOperationConfig operationConfig;

  private final JobScheduleConfig scheduleConfig;

  private final String targetObjectGroupName;

  private final String owner;

  private final String runAs;

  private final String description;

  /**
   * Boxed Long rather than long, so a missing value stays null instead of turning into zero; this
   * class fixes no unit for it.
   */
  private final Long lastExecutionAt;

  private final Long nextExecutionAt;

  /**
   * Builder.build() passes arguments by position, and four String parameters sit next to each
   * other here, so swapping two of them would still compile while silently mixing up fields.
   */
  @JsonCreator
  public MaintenanceJobInfo(
      @JsonProperty("job-name") String jobName,
      @JsonProperty("operation-config") MaintenanceOperationConfig operationConfig,
      @JsonProperty("schedule-config") JobScheduleConfig scheduleConfig,
      @JsonProperty("target-object-group-name") String targetObjectGroupName,
      @JsonProperty("owner") String owner,
      @JsonProperty("run-as") String runAs,
      @JsonProperty("description") String description,
      @JsonProperty("last-execution-at") Long lastExecutionAt,
      @JsonProperty("next-execution-at") Long nextExecutionAt) {
    this.jobName = jobName;
    this.operationConfig = operationConfig;
    this.scheduleConfig = scheduleConfig;
    this.targetObjectGroupName = targetObjectGroupName;
    this.owner = owner;
    this.runAs = runAs;
    this.description = description;
    this.lastExecutionAt = lastExecutionAt;
    this.nextExecutionAt = nextExecutionAt;
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  @JsonProperty("job-name")
  public String getJobName() {
    return jobName;
  }

  @JsonProperty("operation-config")
  public MaintenanceOperationConfig getOperationConfig() {
    return operationConfig;
  }

  @JsonProperty("schedule-config")
  public JobScheduleConfig getScheduleConfig() {
    return scheduleConfig;
  }

  @JsonProperty("target-object-group-name")
  public String getTargetObjectGroupName() {
    return targetObjectGroupName;
  }

  @JsonProperty("owner")
  public String getOwner() {
    return owner;
  }

  @JsonProperty("run-as")
  public String getRunAs() {
    return runAs;
  }

  @JsonProperty("description")
  public String getDescription() {
    return description;
  }

  @JsonProperty("last-execution-at")
  public Long getLastExecutionAt() {
    return lastExecutionAt;
  }

  @JsonProperty("next-execution-at")
  public Long getNextExecutionAt() {
    return nextExecutionAt;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    MaintenanceJobInfo maintenanceJobInfo = (MaintenanceJobInfo) o;
    // All nine fields are compared with null-tolerant Objects.equals. The schedule is compared
    // through JobScheduleConfig.equals, so two jobs match only if their schedule expression and
    // time-zone id match too.
    return Objects.equals(this.jobName, maintenanceJobInfo.jobName)
        && Objects.equals(this.operationConfig, maintenanceJobInfo.operationConfig)
        && Objects.equals(this.scheduleConfig, maintenanceJobInfo.scheduleConfig)
        && Objects.equals(this.targetObjectGroupName,
        maintenanceJobInfo.targetObjectGroupName)
        && Objects.equals(this.owner, maintenanceJobInfo.owner)
        && Objects.equals(this.runAs, maintenanceJobInfo.runAs)
        && Objects.equals(this.description, maintenanceJobInfo.description)
        && Objects.equals(this.lastExecutionAt, maintenanceJobInfo.lastExecutionAt)
        && Objects.equals(this.nextExecutionAt, maintenanceJobInfo.nextExecutionAt);
  }

  @Override
  public int hashCode() {
    // Hashes the same nine fields that equals compares, which keeps equal jobs on equal hash
    // codes; any field added to one method has to be added to the other.
    return Objects.hash(jobName, operationConfig, scheduleConfig, targetObjectGroupName,
        owner, runAs, description, lastExecutionAt, nextExecutionAt);
  }

  @Override
  public String toString() {
    // Every value is wrapped in single quotes, including the nested configs and the Long times,
    // and a null field prints as 'null'. The output therefore cannot tell a null field from the
    // text "null".
    return "MaintenanceJobInfo{" +
        "jobName='" + jobName + '\'' +
        ", operationConfig='" + operationConfig + '\'' +
        ", scheduleConfig='" + scheduleConfig + '\'' +
        ", targetObjectGroupName='" + targetObjectGroupName + '\'' +
        ", owner='" + owner + '\'' +
        ", runAs='" + runAs + '\'' +
        ", description='" + description + '\'' +
        ", lastExecutionAt='" + lastExecutionAt + '\'' +
        ", nextExecutionAt='" + nextExecutionAt + '\'' +
        '}';
  }

  /**
   * A mutable holder of pending values whose setters return this for chaining; it can only be
   * obtained through newBuilder() because its constructor is private.
   */
  public static class Builder {

    private String jobName;

    private MaintenanceOperationConfig operationConfig;

    private JobScheduleConfig scheduleConfig;

    private String targetObjectGroupName;

    private String owner;

    private String runAs;

    private String description;

    private Long lastExecutionAt;

    private Long nextExecutionAt;

    private Builder() {
    }

    public Builder setJobName(String jobName) {
      this.jobName = jobName;
      return this;
    }

    public Builder setOperationConfig(MaintenanceOperationConfig operationConfig) {
      this.operationConfig = operationConfig;
      return this;
    }

    public Builder setScheduleConfig(JobScheduleConfig scheduleConfig) {
      this.scheduleConfig = scheduleConfig;
      return this;
    }

    public Builder setTargetObjectGroupName(String targetObjectGroupName) {
      this.targetObjectGroupName = targetObjectGroupName;
      return this;
    }

    public Builder setOwner(String owner) {
      this.owner = owner;
      return this;
    }

    public Builder setRunAs(String runAs) {
      this.runAs = runAs;
      return this;
    }

    public Builder setDescription(String description) {
      this.description = description;
      return this;
    }

    public Builder setLastExecutionAt(Long lastExecutionAt) {
      this.lastExecutionAt = lastExecutionAt;
      return this;
    }

    public Builder setNextExecutionAt(Long nextExecutionAt) {
      this.nextExecutionAt = nextExecutionAt;
      return this;
    }

    /**
     * Argument order must match the constructor exactly. Fields never set are passed as null, so a
     * job built from an empty builder has every field null.
     */
    public MaintenanceJobInfo build() {
      return new MaintenanceJobInfo(jobName, operationConfig, scheduleConfig,
          targetObjectGroupName, owner, runAs, description, lastExecutionAt,
          nextExecutionAt);
    }
  }
}
