/*
 * Identifies a table by a namespace name and a table name. The two names are exchanged in JSON
 * under namespace-name and table-name through the annotated constructor and getters, or created in
 * Java through newBuilder, the two setters and build.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Objects;

@JsonTypeName("IcebergCteTableForReuseResponse")

public class IcebergCteTableForReuseResponse {
  
  /**
   * Stored as given without validation, and null when the key is absent.
   */
  private final String namespaceName;

  private final String tableName;

  @JsonCreator
  public IcebergCteTableForReuseResponse(@JsonProperty("namespace-name") String namespaceName, @JsonProperty("table-name") String tableName) {
    this.namespaceName = namespaceName;
    this.tableName = tableName;
  }
  
  public static Builder newBuilder() 
  {
    return new Builder();
  }
  
  
  @JsonProperty("namespace-name")

  public String getNamespaceName() {
    return namespaceName;
  }

  
  @JsonProperty("table-name")

  public String getTableName() {
    return tableName;
  }

  

  /**
   * Both names must match for equality, so a response with a null name equals only a response with
   * null in the same field.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    IcebergCteTableForReuseResponse icebergCteTableForReuseResponse = (IcebergCteTableForReuseResponse) o;
    return Objects.equals(this.namespaceName, icebergCteTableForReuseResponse.namespaceName) &&
        Objects.equals(this.tableName, icebergCteTableForReuseResponse.tableName);
  }

  @Override
  public int hashCode() {
    return Objects.hash(namespaceName, tableName);
  }

  @Override
  public String toString()  {
    // With namespace a and table b, this prints IcebergCteTableForReuseResponse{namespaceName='a',
    // tableName='b'}.
    return "IcebergCteTableForReuseResponse{" +
        "namespaceName='" + namespaceName + '\'' +
        ", tableName='" + tableName + '\'' +
    '}';
  }

  public static class Builder {
    
    private String namespaceName;
    
    private String tableName;
    
    private Builder() 
    {
    }
  
  
  
    public Builder setNamespaceName(String namespaceName) {
      this.namespaceName = namespaceName;
      return this;
    } 
  
    public Builder setTableName(String tableName) {
      this.tableName = tableName;
      return this;
    } 
  
  
  
    
    /**
     * Nothing forces both setters to be called, so a built response may carry a table name with a
     * null namespace, or neither name.
     */
    public IcebergCteTableForReuseResponse build() {
      return new IcebergCteTableForReuseResponse(namespaceName, tableName);
    }
  }
}
