/*
 * Request body naming the principal to be given ownership, carried in JSON as principal-name.
 * Jackson creates it through the annotated constructor and writes it through the annotated getter,
 * and newBuilder offers the same construction through a setter.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Objects;

@JsonTypeName("IcebergObjectGrantOwnershipRequest")
public class IcebergObjectGrantOwnershipRequest {

  private final String principalName;

  /**
   * The name is stored unchecked, so an absent principal-name key yields an instance holding null.
   */
  @JsonCreator
  public IcebergObjectGrantOwnershipRequest(
      @JsonProperty("principal-name") String principalName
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
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    IcebergObjectGrantOwnershipRequest icebergObjectGrantOwnershipRequest = (IcebergObjectGrantOwnershipRequest) o;

    return Objects.equals(this.principalName, icebergObjectGrantOwnershipRequest.principalName);
  }

  @Override
  public int hashCode() {
    // Equals 31 plus the name's hashCode, or exactly 31 when the name is null.
    return Objects.hash(principalName);
  }

  @Override
  public String toString() {

    return "IcebergObjectGrantOwnershipRequest{" +
        "principalName='" + principalName + '\'' +
        '}';
  }

  public static class Builder {

    private String principalName;

    private Builder() {
    }

    public Builder setPrincipalName(String principalName) {
      this.principalName = principalName;
      return this;
    }

    /**
     * Builds an instance holding null if setPrincipalName was never called.
     */
    public IcebergObjectGrantOwnershipRequest build() {
      return new IcebergObjectGrantOwnershipRequest(principalName);
    }
  }
}
