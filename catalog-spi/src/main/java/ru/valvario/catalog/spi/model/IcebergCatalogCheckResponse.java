/*
 * Holds the Boolean result of checking an Iceberg catalog, exchanged as JSON under the key
 * success. Jackson uses the annotated constructor and getter, and Java code uses newBuilder,
 * setSuccess and build.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Objects;

@JsonTypeName("IcebergCatalogCheckResponse")

public class IcebergCatalogCheckResponse {
  
  /**
   * A boxed Boolean that is null when the JSON lacks success or when build ran without setSuccess.
   * Callers must handle that null before unboxing.
   */
  private final Boolean success;

  @JsonCreator
  public IcebergCatalogCheckResponse(@JsonProperty("success") Boolean success) {
    this.success = success;
  }
  
  public static Builder newBuilder() 
  {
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
    IcebergCatalogCheckResponse icebergCatalogCheckResponse = (IcebergCatalogCheckResponse) o;
    return Objects.equals(this.success, icebergCatalogCheckResponse.success);
  }

  @Override
  public int hashCode() {
    return Objects.hash(success);
  }

  @Override
  public String toString()  {
    // A missing result prints as IcebergCatalogCheckResponse{success='null'}, because the value is
    // quoted whatever it is.
    return "IcebergCatalogCheckResponse{" +
        "success='" + success + '\'' +
    '}';
  }

  public static class Builder {
    
    private Boolean success;
    
    private Builder() 
    {
    }
  
  
  
    public Builder setSuccess(Boolean success) {
      this.success = success;
      return this;
    } 
  
  
  
    
    public IcebergCatalogCheckResponse build() {
      return new IcebergCatalogCheckResponse(success);
    }
  }
}
