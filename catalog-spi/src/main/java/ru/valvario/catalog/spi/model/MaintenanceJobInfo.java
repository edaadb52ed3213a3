/*
 * Describes a scheduled maintenance job: its name, the operation config it runs, its schedule
 * config, target object group, owner, the identity it runs as, a description, and the last and
 * next execution times. Jackson constructs it through the annotated nine-argument constructor and
 * serializes it through getters carrying the same keys. The nested Builder gathers the same nine
 * values and passes them to that constructor in order. Equality and hashing span all nine fields
 * and delegate to the nested config types for their parts.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Objects;

/**
 * Jackson-friendly model object for describing a maintenance job
 */
@JsonTypeName("MaintenanceJobInfo")
public class MaintenanceJobInfo {

    /**
     * Plain String. Nothing here checks it for null or emptiness.
     */
    private final String jobName;

    private final MaintenanceOperationConfig operationConfig;

    /**
     * Held as given; its equality and hashing come from JobScheduleConfig's own methods.
     */
    private final JobScheduleConfig scheduleConfig;

    private final String targetObjectGroupName;

    private final String owner;

    /**
     * Mapped to the camelCase key "runAs", unlike the hyphenated keys of every other field here,
     * so JSON must spell it exactly that way.
     */
    private final String runAs;

    private final String description;

    /**
     * Boxed Long, so a missing time stays null instead of 0. Both execution times are read and
     * written as given, with no check that one precedes the other.
     */
    private final Long lastExecutionAt;

    private final Long nextExecutionAt;

    /**
     * Jackson-friendly creator method, to be used for deserialization
     *
     * @param jobName                job name
     * @param operationConfig        operation configuration
     * @param scheduleConfig         schedule configuration
     * @param targetObjectGroupName  target object group name
     * @param owner                  job owner
     * @param runAs                  job allowed to run as
     * @param description            job description
     * @param lastExecutionAt        last execution attempt time
     * @param nextExecutionAt        next execution attempt time
     */
    @JsonCreator
    public MaintenanceJobInfo(
            @JsonProperty("job-name") String jobName,
            @JsonProperty("operation-config") MaintenanceOperationConfig operationConfig,
            @JsonProperty("schedule-config") JobScheduleConfig scheduleConfig,
            @JsonProperty("target-object-group-name") String targetObjectGroupName,
            @JsonProperty("owner") String owner,
            @JsonProperty("runAs") String runAs,
            @JsonProperty("description") String description,
            @JsonProperty("last-execution-at") Long lastExecutionAt,
            @JsonProperty("next-execution-at") Long nextExecutionAt
    ) {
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

    /**
     * Repeats the camelCase key used by the constructor, keeping reads and writes of this field
     * consistent with each other.
     */
    @JsonProperty("runAs")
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
        if (this == o) return true;
        // The exact-class check means a subclass of this job type never equals an instance of it.
        if (o == null || getClass() != o.getClass()) return false;
        MaintenanceJobInfo maintenanceJobInfo = (MaintenanceJobInfo) o;
        // Nested config and schedule values are compared through their own equals, so structurally
        // equal configs match even if they are different objects.
        return Objects.equals(jobName, maintenanceJobInfo.jobName) &&
                Objects.equals(operationConfig, maintenanceJobInfo.operationConfig) &&
                Objects.equals(scheduleConfig, maintenanceJobInfo.scheduleConfig) &&
                Objects.equals(targetObjectGroupName, maintenanceJobInfo.targetObjectGroupName) &&
                Objects.equals(owner, maintenanceJobInfo.owner) &&
                Objects.equals(runAs, maintenanceJobInfo.runAs) &&
                Objects.equals(description, maintenanceJobInfo.description) &&
                Objects.equals(lastExecutionAt, maintenanceJobInfo.lastExecutionAt) &&
                Objects.equals(nextExecutionAt, maintenanceJobInfo.nextExecutionAt);
    }

    @Override
    public int hashCode() {
        // Covers the same nine fields as equals, keeping equal jobs on equal hash codes. Null
        // fields add zero.
        return Objects.hash(jobName, operationConfig, scheduleConfig, targetObjectGroupName,
                owner, runAs, description, lastExecutionAt, nextExecutionAt);
    }

    @Override
    public String toString() {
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
     * Builder for {@link MaintenanceJobInfo}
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

        /**
         * Private, so builders come only from newBuilder.
         */
        private Builder() {}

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
         * Passes every field in constructor order. Unset ones become null, and nothing checks that
         * a job name or operation config was given.
         */
        public MaintenanceJobInfo build() {
            return new MaintenanceJobInfo(
                    jobName,
                    operationConfig,
                    scheduleConfig,
                    targetObjectGroupName,
                    owner,
                    runAs,
                    description,
                    lastExecutionAt,
                    nextExecutionAt
            );
        }
    }
}
