/*
 * Immutable JSON value carrying the fields needed to create a compute engine: name, type,
 * description and string properties. Jackson maps it through the annotated constructor and getters
 * under hyphenated names such as compute-engine-name. Code can build it with the builder instead.
 * equals, hashCode and toString each cover all four fields. The fields match ComputeEngineInfo
 * except that it has no owner.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Map;
import java.util.Objects;

@JsonTypeName("ComputeEngineCreateRequest")
public class ComputeEngineCreateRequest {
  private final String computeEngineName;
  private final String type;
  private final String description;
  /**
   * The properties map is stored by reference, so later changes to the caller's map show through
   * getProperties and shift equals and hashCode.
   */
  private final Map<String, String> properties;

  /**
   * The constructor validates nothing, so any property left out of the JSON becomes null.
   */
  @JsonCreator
  public ComputeEngineCreateRequest(
          @JsonProperty(value = "compute-engine-name") String computeEngineName, 
          @JsonProperty(value = "type") String type, 
          @JsonProperty(value = "description") String description, 
          @JsonProperty(value = "properties") Map<String, String> properties
  ) {
    this.computeEngineName = computeEngineName;
    this.type = type;
    this.description = description;
    this.properties = properties;
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  @JsonProperty("compute-engine-name")
  public String getComputeEngineName() {
    return computeEngineName;
  }

  @JsonProperty("type")
  public String getType() {
    return type;
  }

  @JsonProperty("description")
  public String getDescription() {
    return description;
  }

  @JsonProperty("properties")
  public Map<String, String> getProperties() {
    return properties;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ComputeEngineCreateRequest computeEngineCreateRequest = (ComputeEngineCreateRequest) o;
    // Objects.equals compares null fields safely, and two requests that both lack a description
    // still compare equal.
    return Objects.equals(computeEngineName, computeEngineCreateRequest.computeEngineName)
        && Objects.equals(type, computeEngineCreateRequest.type)
        && Objects.equals(description, computeEngineCreateRequest.description)
        && Objects.equals(properties, computeEngineCreateRequest.properties);
  }

  @Override
  public int hashCode() {
    // The hash uses the same four fields as equals, which keeps the equals and hashCode contract
    // intact.
    return Objects.hash(computeEngineName, type, description, properties);
  }

  @Override
  public String toString() {
    // Every value is quoted, so a null field prints as 'null' and looks the same as the string
    // "null".
    return "ComputeEngineCreateRequest{"
        + "computeEngineName='" + computeEngineName + "', "
        + "type='" + type + "', "
        + "description='" + description + "', "
        + "properties='" + properties + "'"
        + "}";
  }

  /**
   * Builder fields start as null. Each build call creates a new request that shares the builder's
   * current properties map.
   */
  public static class Builder {
    private String computeEngineName;
    private String type;
    private String description;
    private Map<String, String> properties;

    private Builder() {}

    public Builder setComputeEngineName(String computeEngineName) {
      this.computeEngineName = computeEngineName;
      return this;
    }

    public Builder setType(String type) {
      this.type = type;
      return this;
    }

    public Builder setDescription(String description) {
      this.description = description;
      return this;
    }

    public Builder setProperties(Map<String, String> properties) {
      this.properties = properties;
      return this;
    }

    public ComputeEngineCreateRequest build() {
      return new ComputeEngineCreateRequest(computeEngineName, type, description, properties);
    }
  }
}
