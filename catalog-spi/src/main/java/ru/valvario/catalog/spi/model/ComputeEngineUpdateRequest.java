/*
 * Carries a partial update to a compute engine as a JSON body: a new name and a description, both
 * wrapped in StringValue, properties to set, and property keys to delete. Jackson builds instances
 * through the annotated constructor and writes them through the annotated getters, and both use
 * the same hyphenated keys. Java callers assemble a request with newBuilder, chained setters and
 * build. Every field is final and set once, and any key absent from the JSON or never set on the
 * builder stays null.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

@JsonTypeName("ComputeEngineUpdateRequest")

public class ComputeEngineUpdateRequest {
  
  private final StringValue newEngineName;

  private final StringValue description;

  /**
   * Keys to set and their new values. The map is held by reference, not copied, so the request
   * shows any later changes the caller makes to it.
   */
  private final Map<String, String> updatedProperties;

  /**
   * Property keys to drop. Nothing here checks this set against updatedProperties, so the same key
   * may appear in both.
   */
  private final Set<String> removedProperties;

  @JsonCreator
  public ComputeEngineUpdateRequest(@JsonProperty("new-engine-name") StringValue newEngineName, @JsonProperty("description") StringValue description, @JsonProperty("updated-properties") Map<String, String> updatedProperties, @JsonProperty("removed-properties") Set<String> removedProperties) {
    this.newEngineName = newEngineName;
    this.description = description;
    this.updatedProperties = updatedProperties;
    this.removedProperties = removedProperties;
  }
  
  public static Builder newBuilder() 
  {
    return new Builder();
  }
  
  
  @JsonProperty("new-engine-name")

  public StringValue getNewEngineName() {
    return newEngineName;
  }

  
  @JsonProperty("description")

  public StringValue getDescription() {
    return description;
  }

  
  @JsonProperty("updated-properties")

  public Map<String, String> getUpdatedProperties() {
    return updatedProperties;
  }

  
  @JsonProperty("removed-properties")

  public Set<String> getRemovedProperties() {
    return removedProperties;
  }

  

  /**
   * Compares all four fields with Objects.equals, so two requests with nulls in the same places
   * are equal. The getClass test means an instance is never equal to a subclass instance.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ComputeEngineUpdateRequest computeEngineUpdateRequest = (ComputeEngineUpdateRequest) o;
    return Objects.equals(this.newEngineName, computeEngineUpdateRequest.newEngineName) &&
        Objects.equals(this.description, computeEngineUpdateRequest.description) &&
        Objects.equals(this.updatedProperties, computeEngineUpdateRequest.updatedProperties) &&
        Objects.equals(this.removedProperties, computeEngineUpdateRequest.removedProperties);
  }

  @Override
  public int hashCode() {
    return Objects.hash(newEngineName, description, updatedProperties, removedProperties);
  }

  @Override
  public String toString()  {
    // Wraps every value in single quotes, even null, so an empty request prints as
    // ComputeEngineUpdateRequest{newEngineName='null', ...}.
    return "ComputeEngineUpdateRequest{" +
        "newEngineName='" + newEngineName + '\'' +
        ", description='" + description + '\'' +
        ", updatedProperties='" + updatedProperties + '\'' +
        ", removedProperties='" + removedProperties + '\'' +
    '}';
  }

  public static class Builder {
    
    private StringValue newEngineName;
    
    private StringValue description;
    
    private Map<String, String> updatedProperties;
    
    private Set<String> removedProperties;
    
    private Builder() 
    {
    }
  
  
  
    public Builder setNewEngineName(StringValue newEngineName) {
      this.newEngineName = newEngineName;
      return this;
    } 
  
    public Builder setDescription(StringValue description) {
      this.description = description;
      return this;
    } 
  
    public Builder setUpdatedProperties(Map<String, String> updatedProperties) {
      this.updatedProperties = updatedProperties;
      return this;
    } 
  
    public Builder setRemovedProperties(Set<String> removedProperties) {
      this.removedProperties = removedProperties;
      return this;
    } 
  
  
  
    
    /**
     * Passes whatever the setters left, nulls included, straight to the constructor. Calling it
     * twice gives two equal requests that share the same map and set.
     */
    public ComputeEngineUpdateRequest build() {
      return new ComputeEngineUpdateRequest(newEngineName, description, updatedProperties, removedProperties);
    }
  }
}
