/*
 * Records one run of a maintenance operation: its id, the operation config it ran with, the
 * catalog, namespace and object it targeted, who owns it, its start and completion times, a string
 * result map, an error text and a job name. Jackson builds it through the annotated
 * twelve-argument constructor and writes it through getters tagged with the same hyphenated keys,
 * so a written record reads back into an equal one. The nested Builder collects the same twelve
 * values one setter at a time and hands them to that constructor in declaration order. Equality,
 * hashing and toString each cover all twelve fields, including the nested config.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Jackson-friendly model object for describing a maintenance operation
 */
@JsonTypeName("MaintenanceOperationInfo")
public class MaintenanceOperationInfo {

    /**
     * Jackson reads a UUID from its standard string form. The field is null if the key is absent.
     */
    private final UUID operationId;

    private final MaintenanceOperationConfig operationConfig;

    private final String targetObjectGroupName;

    private final String targetCatalogName;

    private final String targetNamespaceName;

    private final String targetObjectName;

    private final String owner;

    /**
     * Boxed Long rather than long, so a missing value stays null instead of becoming 0. Each
     * timestamp is compared as a whole Long in equals.
     */
    private final Long startedAt;

    private final Long completedAt;

    /**
     * Kept as the map reference supplied, shared with the caller rather than copied.
     */
    private final Map<String, String> result;

    /**
     * Stored independently of result. Nothing here ties one being set to the other being empty.
     */
    private final String error;

    private final String jobName;

    /**
     * Jackson-friendly creator method, to be used for deserialization
     *
     * @param operationId            operation id
     * @param operationConfig        operation configuration
     * @param targetObjectGroupName  target object group name
     * @param targetCatalogName      target catalog name
     * @param targetNamespaceName    target namespace name
     * @param targetObjectName       target object name
     * @param owner                  operation owner
     * @param startedAt              started timestamp
     * @param completedAt            completed timestamp
     * @param result                 operation result
     * @param error                  encountered error
     * @param jobName                job name
     */
    @JsonCreator
    public MaintenanceOperationInfo(
            @JsonProperty("operation-id") UUID operationId,
            @JsonProperty("operation-config") MaintenanceOperationConfig operationConfig,
            @JsonProperty("target-object-group-name") String targetObjectGroupName,
            @JsonProperty("target-catalog-name") String targetCatalogName,
            @JsonProperty("target-namespace-name") String targetNamespaceName,
            @JsonProperty("target-object-name") String targetObjectName,
            @JsonProperty("owner") String owner,
            @JsonProperty("started-at") Long startedAt,
            @JsonProperty("completed-at") Long completedAt,
            @JsonProperty("result") Map<String, String> result,
            @JsonProperty("error") String error,
            @JsonProperty("job-name") String jobName
    ) {
        this.operationId = operationId;
        this.operationConfig = operationConfig;
        this.targetObjectGroupName = targetObjectGroupName;
        this.targetCatalogName = targetCatalogName;
        this.targetNamespaceName = targetNamespaceName;
        this.targetObjectName = targetObjectName;
        this.owner = owner;
        this.startedAt = startedAt;
        this.completedAt = completedAt;
        this.result = result;
        this.error = error;
        this.jobName = jobName;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Each getter repeats its constructor key, which is what lets serialization and
     * deserialization agree on the JSON names.
     */
    @JsonProperty("operation-id")
    public UUID getOperationId() {
        return operationId;
    }

    /**
     * Returns the nested config object itself, not a copy.
     */
    @JsonProperty("operation-config")
    public MaintenanceOperationConfig getOperationConfig() {
        return operationConfig;
    }

    @JsonProperty("target-object-group-name")
    public String getTargetObjectGroupName() {
        return targetObjectGroupName;
    }

    @JsonProperty("target-catalog-name")
    public String getTargetCatalogName() {
        return targetCatalogName;
    }

    @JsonProperty("target-namespace-name")
    public String getTargetNamespaceName() {
        return targetNamespaceName;
    }

    @JsonProperty("target-object-name")
    public String getTargetObjectName() {
        return targetObjectName;
    }

    @JsonProperty("owner")
    public String getOwner() {
        return owner;
    }

    @JsonProperty("started-at")
    public Long getStartedAt() {
        return startedAt;
    }

    @JsonProperty("completed-at")
    public Long getCompletedAt() {
        return completedAt;
    }

    @JsonProperty("result")
    public Map<String, String> getResult() {
        return result;
    }

    @JsonProperty("error")
    public String getError() {
        return error;
    }

    @JsonProperty("job-name")
    public String getJobName() {
        return jobName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Exact-class comparison keeps subclasses from matching, and Objects.equals treats two
        // nulls in the same field as equal.
        if (o == null || getClass() != o.getClass()) return false;
        MaintenanceOperationInfo maintenanceOperationInfo = (MaintenanceOperationInfo) o;
        // The nested operationConfig is compared through MaintenanceOperationConfig.equals, so the
        // configs must match field for field, not by identity.
        return Objects.equals(operationId, maintenanceOperationInfo.operationId) &&
                Objects.equals(operationConfig, maintenanceOperationInfo.operationConfig) &&
                Objects.equals(targetObjectGroupName, maintenanceOperationInfo.targetObjectGroupName) &&
                Objects.equals(targetCatalogName, maintenanceOperationInfo.targetCatalogName) &&
                Objects.equals(targetNamespaceName, maintenanceOperationInfo.targetNamespaceName) &&
                Objects.equals(targetObjectName, maintenanceOperationInfo.targetObjectName) &&
                Objects.equals(owner, maintenanceOperationInfo.owner) &&
                Objects.equals(startedAt, maintenanceOperationInfo.startedAt) &&
                Objects.equals(completedAt, maintenanceOperationInfo.completedAt) &&
                Objects.equals(result, maintenanceOperationInfo.result) &&
                Objects.equals(error, maintenanceOperationInfo.error) &&
                Objects.equals(jobName, maintenanceOperationInfo.jobName);
    }

    @Override
    public int hashCode() {
        // Combines all twelve fields, so the nested config's own hash feeds into this one. Null
        // fields add zero at their position.
        return Objects.hash(operationId, operationConfig, targetObjectGroupName, targetCatalogName, targetNamespaceName,
                targetObjectName, owner, startedAt, completedAt, result, error, jobName);
    }

    @Override
    public String toString() {
        // Nested values print through their own toString, so the config appears in full, e.g.
        // operationConfig='MaintenanceOperationConfig{engineName='e', ...}'.
        return "MaintenanceOperationInfo{" +
                "operationId='" + operationId + '\'' +
                ", operationConfig='" + operationConfig + '\'' +
                ", targetObjectGroupName='" + targetObjectGroupName + '\'' +
                ", targetCatalogName='" + targetCatalogName + '\'' +
                ", targetNamespaceName='" + targetNamespaceName + '\'' +
                ", targetObjectName='" + targetObjectName + '\'' +
                ", owner='" + owner + '\'' +
                ", startedAt='" + startedAt + '\'' +
                ", completedAt='" + completedAt + '\'' +
                ", result='" + result + '\'' +
                ", error='" + error + '\'' +
                ", jobName='" + jobName + '\'' +
                '}';
    }

    /**
     * Builder for {@link MaintenanceOperationInfo}
     */
    public static class Builder {
        private UUID operationId;
        private MaintenanceOperationConfig operationConfig;
        private String targetObjectGroupName;
        private String targetCatalogName;
        private String targetNamespaceName;
        private String targetObjectName;
        private String owner;
        private Long startedAt;
        private Long completedAt;
        private Map<String, String> result;
        private String error;
        private String jobName;

        /**
         * Private, so newBuilder is the only way in.
         */
        private Builder() {}

        /**
         * Every setter returns the same builder, so calls chain, and a later call for the same
         * field overwrites the earlier one.
         */
        public Builder setOperationId(UUID operationId) {
            this.operationId = operationId;
            return this;
        }

        public Builder setOperationConfig(MaintenanceOperationConfig operationConfig) {
            this.operationConfig = operationConfig;
            return this;
        }

        public Builder setTargetObjectGroupName(String targetObjectGroupName) {
            this.targetObjectGroupName = targetObjectGroupName;
            return this;
        }

        public Builder setTargetCatalogName(String targetCatalogName) {
            this.targetCatalogName = targetCatalogName;
            return this;
        }

        public Builder setTargetNamespaceName(String targetNamespaceName) {
            this.targetNamespaceName = targetNamespaceName;
            return this;
        }

        public Builder setTargetObjectName(String targetObjectName) {
            this.targetObjectName = targetObjectName;
            return this;
        }

        public Builder setOwner(String owner) {
            this.owner = owner;
            return this;
        }

        public Builder setStartedAt(Long startedAt) {
            this.startedAt = startedAt;
            return this;
        }

        public Builder setCompletedAt(Long completedAt) {
            this.completedAt = completedAt;
            return this;
        }

        public Builder setResult(Map<String, String> result) {
            this.result = result;
            return this;
        }

        public Builder setError(String error) {
            this.error = error;
            return this;
        }

        public Builder setJobName(String jobName) {
            this.jobName = jobName;
            return this;
        }

        /**
         * Arguments follow the constructor's parameter order exactly. Fields never set arrive as
         * null, and no value is validated.
         */
        public MaintenanceOperationInfo build() {
            return new MaintenanceOperationInfo(
                    operationId,
                    operationConfig,
                    targetObjectGroupName,
                    targetCatalogName,
                    targetNamespaceName,
                    targetObjectName,
                    owner,
                    startedAt,
                    completedAt,
                    result,
                    error,
                    jobName
            );
        }
    }
}
