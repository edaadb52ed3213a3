package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Map;
import java.util.Objects;

/**
 * Input for starting an operation. It carries engine-name, which MaintenanceOperationInfo lacks,
 * and shares its operation and target keys.
 */
@JsonTypeName("MaintenanceOperationStartRequest")
public class MaintenanceOperationStartRequest {

  private final String engineName;
  private final String operationName;
  /**
   * Keys and values are both strings, so a caller must encode typed parameters as text. The map is
   * kept by reference, not copied.
   */
  private final Map<String, String> operationParameters;
  /**
   * The four target fields are independent. This class requires none of them and does not check
   * that a namespace comes with a catalog.
   */
  private final String targetObjectGroupName;
  private final String targetCatalogName;
  private final String targetNamespaceName;
  private final String targetObjectName;

  @JsonCreator
  public MaintenanceOperationStartRequest(
      @JsonProperty("engine-name") String engineName,
      @JsonProperty("operation-name") String operationName,
      @JsonProperty("operation-parameters") Map<String, String> operationParameters,
      @JsonProperty("target-object-group-name") String targetObjectGroupName,
      @JsonProperty("target-catalog-name") String targetCatalogName,
      @JsonProperty("target-namespace-name") String targetNamespaceName,
      @JsonProperty("target-object-name") String targetObjectName
  ) {
    this.engineName = engineName;
    this.operationName = operationName;
    this.operationParameters = operationParameters;
    this.targetObjectGroupName = targetObjectGroupName;
    this.targetCatalogName = targetCatalogName;
    this.targetNamespaceName = targetNamespaceName;
    this.targetObjectName = targetObjectName;
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  @JsonProperty("engine-name")
  public String getEngineName() {
    return engineName;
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

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    MaintenanceOperationStartRequest maintenanceOperationStartRequest = (MaintenanceOperationStartRequest) o;

    // Map fields compare by content, so two requests built from maps with different insertion
    // order are equal.
    return Objects.equals(this.engineName, maintenanceOperationStartRequest.engineName) &&
        Objects.equals(this.operationName, maintenanceOperationStartRequest.operationName) &&
        Objects.equals(this.operationParameters, maintenanceOperationStartRequest.operationParameters) &&
        Objects.equals(this.targetObjectGroupName, maintenanceOperationStartRequest.targetObjectGroupName) &&
        Objects.equals(this.targetCatalogName, maintenanceOperationStartRequest.targetCatalogName) &&
        Objects.equals(this.targetNamespaceName, maintenanceOperationStartRequest.targetNamespaceName) &&
        Objects.equals(this.targetObjectName, maintenanceOperationStartRequest.targetObjectName);
  }

  @Override
  public int hashCode() {
    return Objects.hash(engineName, operationName, operationParameters, targetObjectGroupName, targetCatalogName, targetNamespaceName, targetObjectName);
  }

  @Override
  public String toString() {

    return "MaintenanceOperationStartRequest{" +
        "engineName='" + engineName + '\'' +
        ", operationName='" + operationName + '\'' +
        ", operationParameters='" + operationParameters + '\'' +
        ", targetObjectGroupName='" + targetObjectGroupName + '\'' +
        ", targetCatalogName='" + targetCatalogName + '\'' +
        ", targetNamespaceName='" + targetNamespaceName + '\'' +
        ", targetObjectName='" + targetObjectName + '\'' +
        '}';
  }

  public static class Builder {

    private String engineName;
    private String operationName;
    private Map<String, String> operationParameters;
    private String targetObjectGroupName;
    private String targetCatalogName;
    private String targetNamespaceName;
    private String targetObjectName;

    private Builder() {
    }

    public Builder setEngineName(String engineName) {
      this.engineName = engineName;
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

    /**
     * Arguments are passed by position and six of the seven are Strings. A swapped pair still
     * compiles, so this order must match the constructor.
     */
    public MaintenanceOperationStartRequest build() {
      return new MaintenanceOperationStartRequest(engineName, operationName, operationParameters,
          targetObjectGroupName, targetCatalogName, targetNamespaceName, targetObjectName);
    }
  }
}
