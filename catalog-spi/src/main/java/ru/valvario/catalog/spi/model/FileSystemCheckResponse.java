/*
 * Wraps the Boolean outcome of a file system check for JSON exchange under the key success.
 * Jackson builds it through the annotated constructor, and Java code builds it through newBuilder,
 * setSuccess and build.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Objects;

@JsonTypeName("FileSystemCheckResponse")

public class FileSystemCheckResponse {
  
  /**
   * Boxed, so it has three states: true, false, or null when the key is missing or setSuccess was
   * never called.
   */
  private final Boolean success;

  @JsonCreator
  public FileSystemCheckResponse(@JsonProperty("success") Boolean success) {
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
    FileSystemCheckResponse fileSystemCheckResponse = (FileSystemCheckResponse) o;
    return Objects.equals(this.success, fileSystemCheckResponse.success);
  }

  @Override
  public int hashCode() {
    // Objects.hash wraps the one value in an array, so null hashes to 31 and true hashes to 31 +
    // 1231 = 1262.
    return Objects.hash(success);
  }

  @Override
  public String toString()  {
    return "FileSystemCheckResponse{" +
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
  
  
  
    
    public FileSystemCheckResponse build() {
      return new FileSystemCheckResponse(success);
    }
  }
}
