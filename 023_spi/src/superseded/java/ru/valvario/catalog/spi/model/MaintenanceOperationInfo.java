/*
 * Immutable value type describing one maintenance operation. It holds the operation's name and
 * string parameters, the object group, catalog, namespace and object it targets, its owner, its
 * start and completion values, and a string result map or error text. Jackson reads it through the
 * annotated constructor and writes it through the annotated getters, and both use the same
 * kebab-case keys, so a round trip keeps every field. Code builds instances either with that
 * constructor or through newBuilder, whose build passes the builder's fields to the same
 * constructor in parameter order.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * The type name is the logical name Jackson records when polymorphic type handling is enabled for
 * this class; it does not change any property key.
 */
@JsonTypeName("MaintenanceOperationInfo")
public class MaintenanceOperationInfo {

  /**
   * All twelve fields are final and set only in the constructor; none is checked, so every one may
   * be null, including the Long timestamps and both maps.
   */
  private final UUID operationId;
  private final String operationName;
  private final Map<String, String> operationParameters;
  private final String targetObjectGroupName;
  private final String targetCatalogName;
  private final String targetNamespaceName;
  private final String targetObjectName;
  private final String owner;
  /**
   * These are boxed Longs, so an absent value is null rather than 0; nothing here requires
   * completedAt to be set when startedAt is, or the reverse.
   */
  private final Long startedAt;
  private final Long completedAt;
  /**
   * result and error are independent fields; nothing in this class stops both from being set or
   * both from being null.
   */
  private final Map<String, String> result;
  private final String error;

  /**
   * Jackson picks this constructor for deserialization and matches each argument to the JSON key
   * in its annotation; a key absent from the input arrives as null. Map arguments are stored as
   * the same references that are passed in.
   */
  @JsonCreator
  public MaintenanceOperationInfo(
      @JsonProperty("operation-id") UUID operationId,
      @JsonProperty("operation-name") String operationName,
      @JsonProperty("operation-parameters") Map<String, String> operationParameters,
      @JsonProperty("target-object-group-name") String targetObjectGroupName,
      @JsonProperty("target-catalog-name") String targetCatalogName,
      @JsonProperty("target-namespace-name") String targetNamespaceName,
      @JsonProperty("target-object-name") String targetObjectName,
      @JsonProperty("owner") String owner,
      @JsonProperty("started-at") Long startedAt,
      @JsonProperty("completed-at") Long completedAt,
      @JsonProperty("result") Map<String, String> result,
      @JsonProperty("error") String error
  ) {
    this.operationId = operationId;
    this.operationName = operationName;
    this.operationParameters = operationParameters;
    this.targetObjectGroupName = targetObjectGroupName;
    this.targetCatalogName = targetCatalogName;
    this.targetNamespaceName = targetNamespaceName;
    this.targetObjectName = targetObjectName;
    this.owner = owner;
    this.startedAt = startedAt;
    this.completedAt = completedAt;
    this.result = result;
    this.error = error;
  }

  /**
   * This is the only way to get a Builder, since the Builder constructor is private.
   */
  public static Builder newBuilder() {
    return new Builder();
  }

  /**
   * Getter annotations repeat the constructor keys so serialized output uses exactly the names
   * deserialization expects; renaming a key on one side only would lose that value on a round
   * trip.
   */
  @JsonProperty("operation-id")
  public UUID getOperationId() {
    return operationId;
  }

  @JsonProperty("operation-name")
  public String getOperationName() {
    return operationName;
  }

  @JsonProperty("operation-parameters")
  public Map<String, String> getOperationParameters() {
    return operationParameters;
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

  /**
   * Returns the boxed value, so callers must handle null before unboxing to a primitive long.
   */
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

  /**
   * Two instances are equal only when they have the same runtime class and all twelve fields match
   * under Objects.equals, which treats two nulls as equal and compares maps by content.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // getClass rather than instanceof keeps a subclass instance from equaling a base instance,
    // which keeps equals symmetric.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    MaintenanceOperationInfo maintenanceOperationInfo = (MaintenanceOperationInfo) o;

    return Objects.equals(this.operationId, maintenanceOperationInfo.operationId) &&
        Objects.equals(this.operationName, maintenanceOperationInfo.operationName) &&
        Objects.equals(this.operationParameters, maintenanceOperationInfo.operationParameters) &&
        Objects.equals(this.targetObjectGroupName, maintenanceOperationInfo.targetObjectGroupName) &&
        Objects.equals(this.targetCatalogName, maintenanceOperationInfo.targetCatalogName) &&
        Objects.equals(this.targetNamespaceName, maintenanceOperationInfo.targetNamespaceName) &&
        Objects.equals(this.targetObjectName, maintenanceOperationInfo.targetObjectName) &&
        Objects.equals(this.owner, maintenanceOperationInfo.owner) &&
        Objects.equals(this.startedAt, maintenanceOperationInfo.startedAt) &&
        Objects.equals(this.completedAt, maintenanceOperationInfo.completedAt) &&
        Objects.equals(this.result, maintenanceOperationInfo.result) &&
        Objects.equals(this.error, maintenanceOperationInfo.error);
  }

  /**
   * Hashes the same twelve fields that equals compares, so equal instances always give equal
   * hashes; Objects.hash folds each field as 31 times the previous result plus the field's hash,
   * with 0 for null.
   */
  @Override
  public int hashCode() {
    return Objects.hash(operationId, operationName, operationParameters, targetObjectGroupName, targetCatalogName, targetNamespaceName, targetObjectName, owner, startedAt, completedAt, result, error);
  }

  /**
   * Every value is wrapped in single quotes, null included, which prints as 'null'; maps and the
   * UUID appear through their own toString.
   */
  @Override
  public String toString() {

    return "MaintenanceOperationInfo{" +
        "operationId='" + operationId + '\'' +
        ", operationName='" + operationName + '\'' +
        ", operationParameters='" + operationParameters + '\'' +
        ", targetObjectGroupName='" + targetObjectGroupName + '\'' +
        ", targetCatalogName='" + targetCatalogName + '\'' +
        ", targetNamespaceName='" + targetNamespaceName + '\'' +
        ", targetObjectName='" + targetObjectName + '\'' +
        ", owner='" + owner + '\'' +
        ", startedAt='" + startedAt + '\'' +
        ", completedAt='" + completedAt + '\'' +
        ", result='" + result + '\'' +
        ", error='" + error + '\'' +
        '}';
  }

  /**
   * Mutable holder that collects values through chained setters, and any field never set stays
   * null in the built object. Setters can be called in any order, and a repeated call overwrites
   * the earlier value.
   */
  public static class Builder {

    private UUID operationId;
    private String operationName;
    private Map<String, String> operationParameters;
    private String targetObjectGroupName;
    private String targetCatalogName;
    private String targetNamespaceName;
    private String targetObjectName;
    private String owner;
    private Long startedAt;
    private Long completedAt;
    private Map<String, String> result;
    private String error;

    /**
     * Private, so instances come only from newBuilder.
     */
    private Builder() {
    }

    public Builder setOperationId(UUID operationId) {
      this.operationId = operationId;
      return this;
    }

    public Builder setOperationName(String operationName) {
      this.operationName = operationName;
      return this;
    }

    public Builder setOperationParameters(Map<String, String> operationParameters) {
      this.operationParameters = operationParameters;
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

    /**
     * Each call makes a new instance from the current values, so one builder can produce several
     * objects. Those objects share any map passed to setOperationParameters or setResult, because
     * the references are handed on uncopied.
     */
    public MaintenanceOperationInfo build() {
      return new MaintenanceOperationInfo(operationId, operationName, operationParameters,
          targetObjectGroupName, targetCatalogName, targetNamespaceName, targetObjectName, owner,
          startedAt, completedAt, result, error);
    }
  }
}
