/*
 * Holds a maintenance operation config plus four optional target names in final fields. Jackson
 * builds it through the annotated constructor, and code builds it through the Builder. The getters
 * carry the same JSON keys as the constructor parameters, so the output keys match the input keys.
 * equals, hashCode and toString all cover the same five fields.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Objects;

/**
 * Input for starting an operation. It shares the operation-config and target keys of
 * MaintenanceOperationInfo.
 */
@JsonTypeName("MaintenanceOperationStartRequest")
public class MaintenanceOperationStartRequest {

  /**
   * Not checked for null. A JSON body without the operation-config key leaves this field null.
   */
  private final MaintenanceOperationConfig operationConfig;
  /**
   * The four target fields are independent. This class requires none of them and does not check
   * that a namespace comes with a catalog.
   */
  private final String targetObjectGroupName;
  private final String targetCatalogName;
  private final String targetNamespaceName;
  private final String targetObjectName;

  /**
   * Jackson maps each JSON key to the parameter with the matching JsonProperty name. A key absent
   * from the input arrives as null.
   */
  @JsonCreator
  public MaintenanceOperationStartRequest(
      @JsonProperty("operation-config") MaintenanceOperationConfig operationConfig,
      @JsonProperty("target-object-group-name") String targetObjectGroupName,
      @JsonProperty("target-catalog-name") String targetCatalogName,
      @JsonProperty("target-namespace-name") String targetNamespaceName,
      @JsonProperty("target-object-name") String targetObjectName
  ) {
    this.operationConfig = operationConfig;
    this.targetObjectGroupName = targetObjectGroupName;
    this.targetCatalogName = targetCatalogName;
    this.targetNamespaceName = targetNamespaceName;
    this.targetObjectName = targetObjectName;
  }

  /**
   * The new Builder starts with every field null, so any setter left uncalled yields null in the
   * built request.
   */
  public static Builder newBuilder() {
    return new Builder();
  }

  /**
   * These getter annotations must keep the same names as the constructor parameters. Otherwise a
   * serialized request would not read back into an equal object.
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

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Comparing getClass instead of using instanceof means a subclass instance never equals a base
    // instance, which keeps equals symmetric.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    MaintenanceOperationStartRequest maintenanceOperationStartRequest = (MaintenanceOperationStartRequest) o;

    // Objects.equals treats two nulls as equal. For example, two requests that both leave
    // targetObjectName unset compare equal if the other four fields match.
    return Objects.equals(this.operationConfig, maintenanceOperationStartRequest.operationConfig) &&
        Objects.equals(this.targetObjectGroupName, maintenanceOperationStartRequest.targetObjectGroupName) &&
        Objects.equals(this.targetCatalogName, maintenanceOperationStartRequest.targetCatalogName) &&
        Objects.equals(this.targetNamespaceName, maintenanceOperationStartRequest.targetNamespaceName) &&
        Objects.equals(this.targetObjectName, maintenanceOperationStartRequest.targetObjectName);
  }

  @Override
  public int hashCode() {
    // This hashes the same five fields that equals compares, so equal requests get equal hashes. A
    // null field contributes 0 rather than throwing.
    return Objects.hash(operationConfig, targetObjectGroupName, targetCatalogName, targetNamespaceName, targetObjectName);
  }

  @Override
  public String toString() {

    // Each value is wrapped in single quotes, so an unset field prints as 'null'. The
    // operationConfig part comes from that object's own toString.
    return "MaintenanceOperationStartRequest{" +
        "operationConfig='" + operationConfig + '\'' +
        ", targetObjectGroupName='" + targetObjectGroupName + '\'' +
        ", targetCatalogName='" + targetCatalogName + '\'' +
        ", targetNamespaceName='" + targetNamespaceName + '\'' +
        ", targetObjectName='" + targetObjectName + '\'' +
        '}';
  }

  /**
   * A setter called after build does not alter requests already built, because build copies the
   * current references into a new object. The same builder can therefore produce several requests.
   */
  public static class Builder {

    private MaintenanceOperationConfig operationConfig;
    private String targetObjectGroupName;
    private String targetCatalogName;
    private String targetNamespaceName;
    private String targetObjectName;

    private Builder() {
    }

    /**
     * Each setter returns this for chaining. Calling one twice keeps the last value.
     */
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

    /**
     * Arguments are passed by position and four of the five are Strings. A swapped pair still
     * compiles, so this order must match the constructor.
     */
    public MaintenanceOperationStartRequest build() {
      return new MaintenanceOperationStartRequest(operationConfig,
          targetObjectGroupName, targetCatalogName, targetNamespaceName, targetObjectName);
    }
  }
}
