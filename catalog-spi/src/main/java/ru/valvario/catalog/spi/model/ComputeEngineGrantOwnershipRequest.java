/*
 * Immutable JSON value naming the principal to receive ownership, carried in the single
 * principal-name property. Jackson creates it through the annotated constructor, and code can
 * create it through the builder. equals, hashCode and toString depend only on that name.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Objects;

@JsonTypeName("ComputeEngineGrantOwnershipRequest")
public class ComputeEngineGrantOwnershipRequest {
  private final String principalName;

  /**
   * The constructor performs no checks, so a request without the property deserializes with a null
   * principal name.
   */
  @JsonCreator
  public ComputeEngineGrantOwnershipRequest(
          @JsonProperty(value = "principal-name") String principalName
  ) {
    this.principalName = principalName;
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  @JsonProperty("principal-name")
  public String getPrincipalName() {
    return principalName;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // The getClass comparison means a subclass instance never equals a base instance even when the
    // names match.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ComputeEngineGrantOwnershipRequest computeEngineGrantOwnershipRequest = (ComputeEngineGrantOwnershipRequest) o;
    return Objects.equals(principalName, computeEngineGrantOwnershipRequest.principalName);
  }

  @Override
  public int hashCode() {
    return Objects.hash(principalName);
  }

  @Override
  public String toString() {
    return "ComputeEngineGrantOwnershipRequest{"
        + "principalName='" + principalName + "'"
        + "}";
  }

  public static class Builder {
    private String principalName;

    private Builder() {}

    public Builder setPrincipalName(String principalName) {
      this.principalName = principalName;
      return this;
    }

    /**
     * If the name was never set, build yields a request whose principal name is null.
     */
    public ComputeEngineGrantOwnershipRequest build() {
      return new ComputeEngineGrantOwnershipRequest(principalName);
    }
  }
}
