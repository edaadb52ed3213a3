/*
 * Record of one maintenance operation, holding its identity, configuration, target names, owner,
 * timing, per-object errors and outcome, which Jackson reads and writes as a JSON object with
 * mostly kebab-case keys. Jackson reads JSON through the annotated constructor and writes it
 * through the annotated getters, so each key must match in both places. The nested Builder
 * collects the same fifteen values in mutable fields and passes them to that constructor in one
 * call. Nothing is validated or defaulted, so any field may be null, and equals, hashCode and
 * toString each cover all fifteen fields.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;

@JsonTypeName(value = "MaintenanceOperationInfo")
public class MaintenanceOperationInfo {

  private final UUID operationId;
  private final MaintenanceOperationConfig operationConfig;
  private final String targetObjectGroupName;
  private final String targetCatalogName;
  private final String targetNamespaceName;
  private final String targetObjectName;
  private final String owner;
  /**
   * startedAt and completedAt are boxed Longs, so either can be null, and nothing here checks how
   * the two relate to each other.
   */
  private final Long startedAt;
  private final Long completedAt;
  /**
   * The map reference passed in is stored without a copy, so a caller that keeps and mutates it
   * changes what this object reports and what it hashes to.
   */
  private final Map<String, String> result;

  /**
   * objectErrors is the one key in camelCase rather than kebab-case, in the constructor and the
   * getter alike, so JSON payloads must spell it exactly objectErrors.
   */
  private final Map<String, String> objectErrors;

  private final String error;
  private final String jobName;
  private final String policyName;
  private final UUID ruleId;

  /**
   * Jackson calls this constructor with each JSON key bound to its parameter, and by default keys
   * absent from the input arrive as null; the Builder calls the same constructor, so both paths
   * produce instances the same way.
   */
  @JsonCreator
  public MaintenanceOperationInfo(@JsonProperty(value = "operation-id") UUID operationId,
      @JsonProperty(value = "operation-config") MaintenanceOperationConfig operationConfig,
      @JsonProperty(value = "target-object-group-name") String targetObjectGroupName,
      @JsonProperty(value = "target-catalog-name") String targetCatalogName,
      @JsonProperty(value = "target-namespace-name") String targetNamespaceName,
      @JsonProperty(value = "target-object-name") String targetObjectName,
      @JsonProperty(value = "owner") String owner,
      @JsonProperty(value = "started-at") Long startedAt,
      @JsonProperty(value = "completed-at") Long completedAt,
      @JsonProperty(value = "result") Map<String, String> result,
      @JsonProperty(value = "objectErrors") Map<String, String> objectErrors,
      @JsonProperty(value = "error") String error,
      @JsonProperty(value = "job-name") String jobName,
      @JsonProperty(value = "policy-name") String policyName,
      @JsonProperty(value = "rule-id") UUID ruleId) {
    // Plain assignments with no null checks or defensive copies; the maps and operationConfig are
    // kept by reference.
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
    this.objectErrors = objectErrors;
    this.error = error;
    this.jobName = jobName;
    this.policyName = policyName;
    this.ruleId = ruleId;
  }

  /**
   * The Builder constructor is private, so outside this class a builder comes only from here; each
   * call returns a fresh builder with every field null.
   */
  public static Builder newBuilder() {
    return new Builder();
  }

  /**
   * Each getter carries the same key as its constructor parameter, so writing an instance to JSON
   * and reading it back gives an equal object as long as the nested config type also round-trips.
   */
  @JsonProperty(value = "operation-id")
  public UUID getOperationId() {
    return operationId;
  }

  @JsonProperty(value = "operation-config")
  public MaintenanceOperationConfig getOperationConfig() {
    return operationConfig;
  }

  @JsonProperty(value = "target-object-group-name")
  public String getTargetObjectGroupName() {
    return targetObjectGroupName;
  }

  @JsonProperty(value = "target-catalog-name")
  public String getTargetCatalogName() {
    return targetCatalogName;
  }

  @JsonProperty(value = "target-namespace-name")
  public String getTargetNamespaceName() {
    return targetNamespaceName;
  }

  @JsonProperty(value = "target-object-name")
  public String getTargetObjectName() {
    return targetObjectName;
  }

  @JsonProperty(value = "owner")
  public String getOwner() {
    return owner;
  }

  @JsonProperty(value = "started-at")
  public Long getStartedAt() {
    return startedAt;
  }

  @JsonProperty(value = "completed-at")
  public Long getCompletedAt() {
    return completedAt;
  }

  @JsonProperty(value = "result")
  public Map<String, String> getResult() {
    // Returns the stored map itself, not a copy, so changes made through it alter this object's
    // state and hashCode.
    return result;
  }

  @JsonProperty(value = "objectErrors")
  public Map<String, String> getObjectErrors() {
    return objectErrors;
  }

  @JsonProperty(value = "error")
  public String getError() {
    return error;
  }

  @JsonProperty(value = "job-name")
  public String getJobName() {
    return jobName;
  }

  @JsonProperty(value = "policy-name")
  public String getPolicyName() {
    return policyName;
  }

  @JsonProperty(value = "rule-id")
  public UUID getRuleId() {
    return ruleId;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    // getClass comparison rather than instanceof means a subclass instance never equals a
    // MaintenanceOperationInfo, even when every field matches.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    final MaintenanceOperationInfo maintenanceOperationInfo = (MaintenanceOperationInfo) o;
    // Objects.equals treats two nulls as equal, so two builders that set nothing build equal
    // instances; maps compare by their entries, so different Map implementations holding the same
    // pairs still match.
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
        Objects.equals(objectErrors, maintenanceOperationInfo.objectErrors) &&
        Objects.equals(error, maintenanceOperationInfo.error) &&
        Objects.equals(jobName, maintenanceOperationInfo.jobName) &&
        Objects.equals(policyName, maintenanceOperationInfo.policyName) &&
        Objects.equals(ruleId, maintenanceOperationInfo.ruleId);
  }

  @Override
  public int hashCode() {
    // Hashes the same fifteen fields that equals compares, so equal objects get equal hashes;
    // Objects.hash counts a null as 0, so an all-null instance hashes to 31 raised to the
    // fifteenth power in int arithmetic.
    return Objects.hash(operationId, operationConfig, targetObjectGroupName,
        targetCatalogName, targetNamespaceName, targetObjectName, owner, startedAt,
        completedAt, result, objectErrors, error, jobName, policyName, ruleId);
  }

  @Override
  public String toString() {
    // Every value is wrapped in single quotes, even UUIDs, numbers, maps and nested objects, and
    // null prints as the text null inside quotes, for example owner='null'; operationConfig prints
    // through its own toString.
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
        ", objectErrors='" + objectErrors + '\'' +
        ", error='" + error + '\'' +
        ", jobName='" + jobName + '\'' +
        ", policyName='" + policyName + '\'' +
        ", ruleId='" + ruleId + '\'' +
        '}';
  }

  /**
   * Mutable accumulator for the fifteen values, with plain unsynchronized fields; setters may be
   * called in any order and any number of times, and the last value set wins.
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

    private Map<String, String> objectErrors;

    private String error;
    private String jobName;
    private String policyName;
    private UUID ruleId;

    private Builder() {
    }

    /**
     * Each setter stores its argument as given, null included, and returns this for chaining.
     */
    public Builder setOperationId(final UUID operationId) {
      this.operationId = operationId;
      return this;
    }

    public Builder setOperationConfig(final MaintenanceOperationConfig operationConfig) {
      this.operationConfig = operationConfig;
      return this;
    }

    public Builder setTargetObjectGroupName(final String targetObjectGroupName) {
      this.targetObjectGroupName = targetObjectGroupName;
      return this;
    }

    public Builder setTargetCatalogName(final String targetCatalogName) {
      this.targetCatalogName = targetCatalogName;
      return this;
    }

    public Builder setTargetNamespaceName(final String targetNamespaceName) {
      this.targetNamespaceName = targetNamespaceName;
      return this;
    }

    public Builder setTargetObjectName(final String targetObjectName) {
      this.targetObjectName = targetObjectName;
      return this;
    }

    public Builder setOwner(final String owner) {
      this.owner = owner;
      return this;
    }

    public Builder setStartedAt(final Long startedAt) {
      this.startedAt = startedAt;
      return this;
    }

    public Builder setCompletedAt(final Long completedAt) {
      this.completedAt = completedAt;
      return this;
    }

    public Builder setResult(final Map<String, String> result) {
      this.result = result;
      return this;
    }

    public Builder setObjectErrors(Map<String, String> objectErrors) {
      this.objectErrors = objectErrors;
      return this;
    }

    public Builder setError(final String error) {
      this.error = error;
      return this;
    }

    public Builder setJobName(final String jobName) {
      this.jobName = jobName;
      return this;
    }

    public Builder setPolicyName(final String policyName) {
      this.policyName = policyName;
      return this;
    }

    public Builder setRuleId(final UUID ruleId) {
      this.ruleId = ruleId;
      return this;
    }

    /**
     * May be called more than once, and each call makes a new instance from the current values;
     * instances built this way share the builder's map and config references, while a later setter
     * call only replaces the builder's field and leaves instances already built unchanged.
     */
    public MaintenanceOperationInfo build() {
      return new MaintenanceOperationInfo(operationId,
          operationConfig, targetObjectGroupName, targetCatalogName,
          targetNamespaceName, targetObjectName, owner, startedAt,
          completedAt, result, objectErrors, error, jobName, policyName, ruleId);
    }
  }
}
