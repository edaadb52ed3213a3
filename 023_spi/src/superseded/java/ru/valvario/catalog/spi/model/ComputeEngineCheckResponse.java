/*
 * Immutable JSON value holding one success flag. Jackson creates it through the annotated
 * constructor from the "success" property and writes it back through the getter under the same
 * name. Code can build it through the builder instead. equals, hashCode and toString all derive
 * from that single field.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Objects;

@JsonTypeName("ComputeEngineCheckResponse")
public class ComputeEngineCheckResponse {
  /**
   * The flag is boxed, so an absent JSON property deserializes to null rather than false, and
   * readers must treat null as a third state.
   */
  private final Boolean success;

  @JsonCreator
  public ComputeEngineCheckResponse(
          @JsonProperty(value = "success") Boolean success
  ) {
    this.success = success;
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  @JsonProperty("success")
  public Boolean getSuccess() {
    return success;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ComputeEngineCheckResponse computeEngineCheckResponse = (ComputeEngineCheckResponse) o;
    return Objects.equals(success, computeEngineCheckResponse.success);
  }

  @Override
  public int hashCode() {
    return Objects.hash(success);
  }

  @Override
  public String toString() {
    return "ComputeEngineCheckResponse{"
        + "success='" + success + "'"
        + "}";
  }

  public static class Builder {
    private Boolean success;

    private Builder() {}

    public Builder setSuccess(Boolean success) {
      this.success = success;
      return this;
    }

    /**
     * If setSuccess was never called, the built response holds null.
     */
    public ComputeEngineCheckResponse build() {
      return new ComputeEngineCheckResponse(success);
    }
  }
}
