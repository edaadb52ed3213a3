/*
 * Describes one registered file system for JSON: its name, type, owner, description, a property
 * map and a set of property keys marked as redacted. Jackson creates it through the annotated
 * constructor and serializes it through the getters. Each getter carries the same key as its
 * constructor parameter, so a value survives a round trip. Java callers build it with newBuilder,
 * any subset of the chained setters and build, and unset fields stay null. Equality, hashing and
 * toString all cover all six fields.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

@JsonTypeName("FileSystemInfo")

public class FileSystemInfo {
  
  private final String fileSystemName;

  private final String type;

  private final String owner;

  private final String description;

  /**
   * Held by reference as given. The object does not copy or wrap the map, so its contents are
   * whatever the creator's map holds.
   */
  private final Map<String, String> properties;

  /**
   * Its JSON key is the camelCase redactedProperties rather than a hyphenated form like the other
   * keys, so clients must spell it exactly that way. Nothing here ties these keys to entries in
   * properties.
   */
  private final Set<String> redactedProperties;

  @JsonCreator
  public FileSystemInfo(@JsonProperty("file-system-name") String fileSystemName, @JsonProperty("type") String type, @JsonProperty("owner") String owner, @JsonProperty("description") String description, @JsonProperty("properties") Map<String, String> properties, @JsonProperty("redactedProperties") Set<String> redactedProperties) {
    this.fileSystemName = fileSystemName;
    this.type = type;
    this.owner = owner;
    this.description = description;
    this.properties = properties;
    this.redactedProperties = redactedProperties;
  }
  
  public static Builder newBuilder() 
  {
    return new Builder();
  }
  
  
  @JsonProperty("file-system-name")

  public String getFileSystemName() {
    return fileSystemName;
  }

  
  @JsonProperty("type")

  public String getType() {
    return type;
  }

  
  @JsonProperty("owner")

  public String getOwner() {
    return owner;
  }

  
  @JsonProperty("description")

  public String getDescription() {
    return description;
  }

  
  @JsonProperty("properties")

  public Map<String, String> getProperties() {
    return properties;
  }

  
  @JsonProperty("redactedProperties")

  public Set<String> getRedactedProperties() {
    return redactedProperties;
  }

  

  /**
   * Uses getClass, so a subclass instance is never equal to a FileSystemInfo even when all six
   * values match. A null field matches only another null.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    FileSystemInfo fileSystemInfo = (FileSystemInfo) o;
    return Objects.equals(this.fileSystemName, fileSystemInfo.fileSystemName) &&
        Objects.equals(this.type, fileSystemInfo.type) &&
        Objects.equals(this.owner, fileSystemInfo.owner) &&
        Objects.equals(this.description, fileSystemInfo.description) &&
        Objects.equals(this.properties, fileSystemInfo.properties) &&
        Objects.equals(this.redactedProperties, fileSystemInfo.redactedProperties);
  }

  @Override
  public int hashCode() {
    // Hashes the same six fields that equals compares, which keeps equal objects at equal hashes.
    // A field added to one of these methods must also be added to the other.
    return Objects.hash(fileSystemName, type, owner, description, properties, redactedProperties);
  }

  @Override
  public String toString()  {
    return "FileSystemInfo{" +
        "fileSystemName='" + fileSystemName + '\'' +
        ", type='" + type + '\'' +
        ", owner='" + owner + '\'' +
        ", description='" + description + '\'' +
        ", properties='" + properties + '\'' +
        ", redactedProperties='" + redactedProperties + '\'' +
    '}';
  }

  public static class Builder {
    
    private String fileSystemName;
    
    private String type;
    
    private String owner;
    
    private String description;
    
    private Map<String, String> properties;
    
    private Set<String> redactedProperties;
    
    private Builder() 
    {
    }
  
  
  
    public Builder setFileSystemName(String fileSystemName) {
      this.fileSystemName = fileSystemName;
      return this;
    } 
  
    public Builder setType(String type) {
      this.type = type;
      return this;
    } 
  
    public Builder setOwner(String owner) {
      this.owner = owner;
      return this;
    } 
  
    public Builder setDescription(String description) {
      this.description = description;
      return this;
    } 
  
    public Builder setProperties(Map<String, String> properties) {
      this.properties = properties;
      return this;
    } 
  
    public Builder setRedactedProperties(Set<String> redactedProperties) {
      this.redactedProperties = redactedProperties;
      return this;
    } 
  
  
  
    
    /**
     * Each call makes a new instance from the builder's current values, and later setter calls
     * change only later builds. Every instance built this way shares the builder's map and set
     * objects.
     */
    public FileSystemInfo build() {
      return new FileSystemInfo(fileSystemName, type, owner, description, properties, redactedProperties);
    }
  }
}
