/*
 * Names the principal that a file system's ownership should go to, as a JSON body with the single
 * key principal-name. Jackson fills it through the annotated constructor and reads it back through
 * the getter, and Java callers use newBuilder, setPrincipalName and build.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Objects;

@JsonTypeName("FileSystemGrantOwnershipRequest")

public class FileSystemGrantOwnershipRequest {
  
  /**
   * Not checked for null or blank, and a missing principal-name key leaves it null.
   */
  private final String principalName;

  @JsonCreator
  public FileSystemGrantOwnershipRequest(@JsonProperty("principal-name") String principalName) {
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
   * Two requests match only when both are this exact class and hold equal names. Two null names
   * also count as equal.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    FileSystemGrantOwnershipRequest fileSystemGrantOwnershipRequest = (FileSystemGrantOwnershipRequest) o;
    return Objects.equals(this.principalName, fileSystemGrantOwnershipRequest.principalName);
  }

  @Override
  public int hashCode() {
    return Objects.hash(principalName);
  }

  /**
   * Quotes the value even when it is null, giving
   * FileSystemGrantOwnershipRequest{principalName='null'}.
   */
  @Override
  public String toString()  {
    return "FileSystemGrantOwnershipRequest{" +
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
  
  
  
    
    public FileSystemGrantOwnershipRequest build() {
      return new FileSystemGrantOwnershipRequest(principalName);
    }
  }
}
