/*
 * Bundles what is needed to create a maintenance job: a name, an operation configuration, a
 * JobScheduleConfig, a target object group name, a run-as name and a description. Jackson reads
 * and writes all six under hyphenated keys through the annotated constructor and getters. The
 * Builder offers a setter for each field and ends in that same constructor. Nested configs are
 * held by reference, and equality, hashing and printing descend into them through their own
 * methods. No field is required or checked, so a request with only some parts set builds just as
 * well.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Objects;

@JsonTypeName("MaintenanceJobCreateRequest")
public class MaintenanceJobCreateRequest {
    private final String jobName;
    /**
     * Its equals, hashCode and toString come from MaintenanceOperationConfig and are used as they
     * are.
     */
    private final MaintenanceOperationConfig operationConfig;
    /**
     * Compared through JobScheduleConfig.equals, which matches the raw expression and zone
     * strings.
     */
    private final JobScheduleConfig scheduleConfig;
    /**
     * Only a name string; nothing here resolves it to an actual group.
     */
    private final String targetObjectGroupName;
    /**
     * A plain string, not checked against any principal here.
     */
    private final String runAs;
    private final String description;

    /**
     * Takes six arguments in a fixed order, and Builder.build passes them in that same order.
     * Reordering the parameters here needs the same change there, or values of the same type would
     * silently swap.
     */
    @JsonCreator
    public MaintenanceJobCreateRequest(@JsonProperty("job-name") String jobName,
                                       @JsonProperty("operation-config") MaintenanceOperationConfig operationConfig,
                                       @JsonProperty("schedule-config") JobScheduleConfig scheduleConfig,
                                       @JsonProperty("target-object-group-name") String targetObjectGroupName,
                                       @JsonProperty("run-as") String runAs,
                                       @JsonProperty("description") String description) {
        this.jobName = jobName;
        this.operationConfig = operationConfig;
        this.scheduleConfig = scheduleConfig;
        this.targetObjectGroupName = targetObjectGroupName;
        this.runAs = runAs;
        this.description = description;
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

    @JsonProperty("run-as")
    public String getRunAs() {
        return runAs;
    }

    @JsonProperty("description")
    public String getDescription() {
        return description;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // Requires an exact class match, so a subclass with the same values is never equal.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final MaintenanceJobCreateRequest maintenanceJobCreateRequest = (MaintenanceJobCreateRequest) o;
        // Checks the fields in declaration order and stops at the first difference, so a job-name
        // mismatch is found before the nested configs are compared.
        return Objects.equals(jobName, maintenanceJobCreateRequest.jobName)
                &&  Objects.equals(operationConfig, maintenanceJobCreateRequest.operationConfig)
                &&  Objects.equals(scheduleConfig, maintenanceJobCreateRequest.scheduleConfig)
                &&  Objects.equals(targetObjectGroupName, maintenanceJobCreateRequest.targetObjectGroupName)
                &&  Objects.equals(runAs, maintenanceJobCreateRequest.runAs)
                && Objects.equals(description, maintenanceJobCreateRequest.description);
    }

    @Override
    public int hashCode() {
        // Hashes all six fields, including the nested configs, which are the same fields equals
        // uses.
        return Objects.hash(jobName, operationConfig, scheduleConfig, targetObjectGroupName, runAs, description);
    }

    @Override
    public String toString() {
        // Nested configs print through their own toString inside quotes, for example
        // scheduleConfig='JobScheduleConfig{scheduleExpression='...', timeZoneId='...'}', so the
        // quotes nest without escaping.
        return new StringBuilder()
            .append("MaintenanceJobCreateRequest")
            .append("{")
            .append("jobName=")
            .append("\'")
            .append(jobName)
            .append("\'")
            .append(", ")
            .append("operationConfig=")
            .append("\'")
            .append(operationConfig)
            .append("\'")
            .append(", ")
            .append("scheduleConfig=")
            .append("\'")
            .append(scheduleConfig)
            .append("\'")
            .append(", ")
            .append("targetObjectGroupName=")
            .append("\'")
            .append(targetObjectGroupName)
            .append("\'")
            .append(", ")
            .append("runAs=")
            .append("\'")
            .append(runAs)
            .append("\'")
            .append(", ")
            .append("description=")
            .append("\'")
            .append(description)
            .append("\'")
            .append("}")
            .toString();
    }

    /**
     * A mutable holder for the six values. Setters may be called in any order or repeated, and the
     * last value set wins.
     */
    public static class Builder {
        private String jobName;
        private MaintenanceOperationConfig operationConfig;
        private JobScheduleConfig scheduleConfig;
        private String targetObjectGroupName;
        private String runAs;
        private String description;

        private Builder() {
        }

        public Builder setJobName(final String jobName) {
            this.jobName = jobName;
            return this;
        }

        public Builder setOperationConfig(final MaintenanceOperationConfig operationConfig) {
            this.operationConfig = operationConfig;
            return this;
        }

        public Builder setScheduleConfig(final JobScheduleConfig scheduleConfig) {
            this.scheduleConfig = scheduleConfig;
            return this;
        }

        public Builder setTargetObjectGroupName(final String targetObjectGroupName) {
            this.targetObjectGroupName = targetObjectGroupName;
            return this;
        }

        public Builder setRunAs(final String runAs) {
            this.runAs = runAs;
            return this;
        }

        public Builder setDescription(final String description) {
            this.description = description;
            return this;
        }

        /**
         * Makes a new request on every call from the values held at that moment; any value not set
         * is null.
         */
        public MaintenanceJobCreateRequest build() {
            return new MaintenanceJobCreateRequest(jobName, operationConfig, scheduleConfig, targetObjectGroupName, runAs, description);
        }
    }
}
