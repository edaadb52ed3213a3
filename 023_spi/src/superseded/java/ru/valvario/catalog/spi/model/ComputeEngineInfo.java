/*
 * Immutable JSON value describing one compute engine by name, type, description, string properties
 * and owner. Jackson maps it through the annotated constructor and getters, using hyphenated names
 * such as compute-engine-name. Code can build it field by field with the builder instead. equals,
 * hashCode and toString each cover all five fields. It is also the element type of
 * ComputeEngineListResponse.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Map;
import java.util.Objects;

@JsonTypeName("ComputeEngineInfo")
public class ComputeEngineInfo {
  private final String computeEngineName;
  private final String type;
  private final String description;
  /**
   * The map is stored by reference as given, not copied, so a caller that later changes its map
   * also changes what getProperties returns and what equals and hashCode see.
   */
  private final Map<String, String> properties;
  private final String owner;

  /**
   * Any JSON property left out arrives as null. The constructor performs no checks, so every
   * getter may return null.
   */
  @JsonCreator
  public ComputeEngineInfo(
          @JsonProperty(value = "compute-engine-name") String computeEngineName, 
          @JsonProperty(value = "type") String type, 
          @JsonProperty(value = "description") String description, 
          @JsonProperty(value = "properties") Map<String, String> properties, 
          @JsonProperty(value = "owner") String owner
  ) {
    this.computeEngineName = computeEngineName;
    this.type = type;
    this.description = description;
    this.properties = properties;
    this.owner = owner;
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

  @JsonProperty("owner")
  public String getOwner() {
    return owner;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Because the comparison uses getClass rather than instanceof, an instance of a subclass is
    // never equal to a base instance even when all fields match.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ComputeEngineInfo computeEngineInfo = (ComputeEngineInfo) o;
    // Objects.equals treats two nulls as equal, so two fully empty instances compare equal.
    return Objects.equals(computeEngineName, computeEngineInfo.computeEngineName)
        && Objects.equals(type, computeEngineInfo.type)
        && Objects.equals(description, computeEngineInfo.description)
        && Objects.equals(properties, computeEngineInfo.properties)
        && Objects.equals(owner, computeEngineInfo.owner);
  }

  @Override
  public int hashCode() {
    // The hash uses the same five fields as equals, which keeps equal instances hashing alike in
    // sets and maps.
    return Objects.hash(computeEngineName, type, description, properties, owner);
  }

  @Override
  public String toString() {
    // Each value is wrapped in quotes, so a null field prints as 'null' and cannot be told apart
    // from the string "null".
    return "ComputeEngineInfo{"
        + "computeEngineName='" + computeEngineName + "', "
        + "type='" + type + "', "
        + "description='" + description + "', "
        + "properties='" + properties + "', "
        + "owner='" + owner + "'"
        + "}";
  }

  /**
   * Builder fields start as null. build can be called more than once, and each call yields a new
   * instance that shares the builder's current properties map.
   */
  public static class Builder {
    private String computeEngineName;
    private String type;
    private String description;
    private Map<String, String> properties;
    private String owner;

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

    public Builder setOwner(String owner) {
      this.owner = owner;
      return this;
    }

    public ComputeEngineInfo build() {
      return new ComputeEngineInfo(computeEngineName, type, description, properties, owner);
    }
  }
}
