/*
 * Names the principal to receive ownership of an Iceberg namespace, as a one-field JSON body under
 * principal-name. Jackson goes through the annotated constructor and getter, and Java callers go
 * through newBuilder, setPrincipalName and build.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Objects;

@JsonTypeName("IcebergNamespaceGrantOwnershipRequest")

public class IcebergNamespaceGrantOwnershipRequest {
  
  /**
   * Unchecked and possibly null, since a missing key and an unset builder field both reach the
   * constructor as null.
   */
  private final String principalName;

  @JsonCreator
  public IcebergNamespaceGrantOwnershipRequest(@JsonProperty("principal-name") String principalName) {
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

  

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    IcebergNamespaceGrantOwnershipRequest icebergNamespaceGrantOwnershipRequest = (IcebergNamespaceGrantOwnershipRequest) o;
    return Objects.equals(this.principalName, icebergNamespaceGrantOwnershipRequest.principalName);
  }

  @Override
  public int hashCode() {
    // Hashes only principalName, which keeps it consistent with equals because equals compares
    // only that field. A null name hashes to 31.
    return Objects.hash(principalName);
  }

  @Override
  public String toString()  {
    return "IcebergNamespaceGrantOwnershipRequest{" +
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
  
  
  
    
    public IcebergNamespaceGrantOwnershipRequest build() {
      return new IcebergNamespaceGrantOwnershipRequest(principalName);
    }
  }
}
