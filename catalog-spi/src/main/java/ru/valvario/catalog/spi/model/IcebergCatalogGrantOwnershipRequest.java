/*
 * Carries the name of the principal to make owner of an Iceberg catalog. The name is read from and
 * written to JSON under principal-name through the annotated constructor and getter, or set in
 * Java with newBuilder, setPrincipalName and build.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Objects;

@JsonTypeName("IcebergCatalogGrantOwnershipRequest")

public class IcebergCatalogGrantOwnershipRequest {
  
  /**
   * Stored as given with no null or format check, so an absent key yields null.
   */
  private final String principalName;

  @JsonCreator
  public IcebergCatalogGrantOwnershipRequest(@JsonProperty("principal-name") String principalName) {
    this.principalName = principalName;
  }
  
  public static Builder newBuilder() 
  {
    return new Builder();
  }
  
  
  @JsonProperty("principal-name")

  public String getPrincipalName() {
    return principalName;
  }

  

  /**
   * Two requests are equal only if both are exactly this class and their names match by
   * Objects.equals, so two null names count as equal.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    IcebergCatalogGrantOwnershipRequest icebergCatalogGrantOwnershipRequest = (IcebergCatalogGrantOwnershipRequest) o;
    return Objects.equals(this.principalName, icebergCatalogGrantOwnershipRequest.principalName);
  }

  @Override
  public int hashCode() {
    return Objects.hash(principalName);
  }

  @Override
  public String toString()  {
    return "IcebergCatalogGrantOwnershipRequest{" +
        "principalName='" + principalName + '\'' +
    '}';
  }

  public static class Builder {
    
    private String principalName;
    
    private Builder() 
    {
    }
  
  
  
    public Builder setPrincipalName(String principalName) {
      this.principalName = principalName;
      return this;
    } 
  
  
  
    
    public IcebergCatalogGrantOwnershipRequest build() {
      return new IcebergCatalogGrantOwnershipRequest(principalName);
    }
  }
}
