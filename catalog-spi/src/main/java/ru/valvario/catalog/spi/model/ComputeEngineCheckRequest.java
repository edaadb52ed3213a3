/*
 * Immutable JSON value naming the compute engine to check, carried in the single
 * compute-engine-name property. Jackson creates it through the annotated constructor, and code can
 * create it through the builder. equals, hashCode and toString depend only on that name, so two
 * requests for the same engine are interchangeable as map keys.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Objects;

@JsonTypeName("ComputeEngineCheckRequest")
public class ComputeEngineCheckRequest {
  private final String computeEngineName;

  /**
   * The constructor performs no checks, so a request without the property deserializes with a null
   * name.
   */
  @JsonCreator
  public ComputeEngineCheckRequest(
          @JsonProperty(value = "compute-engine-name") String computeEngineName
  ) {
    this.computeEngineName = computeEngineName;
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  @JsonProperty("compute-engine-name")
  public String getComputeEngineName() {
    return computeEngineName;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // The getClass comparison keeps subclass instances from ever equalling a base instance.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ComputeEngineCheckRequest computeEngineCheckRequest = (ComputeEngineCheckRequest) o;
    return Objects.equals(computeEngineName, computeEngineCheckRequest.computeEngineName);
  }

  @Override
  public int hashCode() {
    return Objects.hash(computeEngineName);
  }

  @Override
  public String toString() {
    return "ComputeEngineCheckRequest{"
        + "computeEngineName='" + computeEngineName + "'"
        + "}";
  }

  public static class Builder {
    private String computeEngineName;

    private Builder() {}

    public Builder setComputeEngineName(String computeEngineName) {
      this.computeEngineName = computeEngineName;
      return this;
    }

    /**
     * If the name was never set, build returns a request whose name is null.
     */
    public ComputeEngineCheckRequest build() {
      return new ComputeEngineCheckRequest(computeEngineName);
    }
  }
}
