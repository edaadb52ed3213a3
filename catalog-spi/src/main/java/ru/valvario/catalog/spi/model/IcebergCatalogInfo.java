/*
 * Describes an Iceberg catalog for JSON exchange: its name, description and owner, the name of the
 * file system it uses, a location within that file system, and a property map. Jackson creates it
 * through the annotated constructor and serializes it through the getters. The getters use
 * matching hyphenated keys, so a serialized object reads back equal. Java code assembles one
 * through newBuilder, chained setters and build, and any unset field stays null. All six fields
 * are final and take part in equals, hashCode and toString.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Map;
import java.util.Objects;

@JsonTypeName("IcebergCatalogInfo")

public class IcebergCatalogInfo {
  
  private final String catalogName;

  private final String description;

  private final String owner;

  /**
   * Plain text; nothing here checks that it matches the name in any FileSystemInfo.
   */
  private final String fileSystemName;

  /**
   * Stored as a string exactly as given, without parsing or normalizing, and kept separate from
   * fileSystemName.
   */
  private final String fileSystemLocation;

  /**
   * Stored by reference without copying, so the instance and whoever built it share one map.
   */
  private final Map<String, String> properties;

  @JsonCreator
  public IcebergCatalogInfo(@JsonProperty("catalog-name") String catalogName, @JsonProperty("description") String description, @JsonProperty("owner") String owner, @JsonProperty("file-system-name") String fileSystemName, @JsonProperty("file-system-location") String fileSystemLocation, @JsonProperty("properties") Map<String, String> properties) {
    this.catalogName = catalogName;
    this.description = description;
    this.owner = owner;
    this.fileSystemName = fileSystemName;
    this.fileSystemLocation = fileSystemLocation;
    this.properties = properties;
  }
  
  public static Builder newBuilder() 
  {
    return new Builder();
  }
  
  
  @JsonProperty("catalog-name")

  public String getCatalogName() {
    return catalogName;
  }

  
  @JsonProperty("description")

  public String getDescription() {
    return description;
  }

  
  @JsonProperty("owner")

  public String getOwner() {
    return owner;
  }

  
  @JsonProperty("file-system-name")

  public String getFileSystemName() {
    return fileSystemName;
  }

  
  @JsonProperty("file-system-location")

  public String getFileSystemLocation() {
    return fileSystemLocation;
  }

  
  @JsonProperty("properties")

  public Map<String, String> getProperties() {
    return properties;
  }

  

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    IcebergCatalogInfo icebergCatalogInfo = (IcebergCatalogInfo) o;
    // Compares all six fields in declaration order with Objects.equals and stops at the first
    // mismatch. Two catalogs with nulls in the same fields are equal.
    return Objects.equals(this.catalogName, icebergCatalogInfo.catalogName) &&
        Objects.equals(this.description, icebergCatalogInfo.description) &&
        Objects.equals(this.owner, icebergCatalogInfo.owner) &&
        Objects.equals(this.fileSystemName, icebergCatalogInfo.fileSystemName) &&
        Objects.equals(this.fileSystemLocation, icebergCatalogInfo.fileSystemLocation) &&
        Objects.equals(this.properties, icebergCatalogInfo.properties);
  }

  @Override
  public int hashCode() {
    return Objects.hash(catalogName, description, owner, fileSystemName, fileSystemLocation, properties);
  }

  @Override
  public String toString()  {
    // With only catalogName set to sales, this prints IcebergCatalogInfo{catalogName='sales',
    // description='null', ...} because every value is quoted.
    return "IcebergCatalogInfo{" +
        "catalogName='" + catalogName + '\'' +
        ", description='" + description + '\'' +
        ", owner='" + owner + '\'' +
        ", fileSystemName='" + fileSystemName + '\'' +
        ", fileSystemLocation='" + fileSystemLocation + '\'' +
        ", properties='" + properties + '\'' +
    '}';
  }

  public static class Builder {
    
    private String catalogName;
    
    private String description;
    
    private String owner;
    
    private String fileSystemName;
    
    private String fileSystemLocation;
    
    private Map<String, String> properties;
    
    private Builder() 
    {
    }
  
  
  
    public Builder setCatalogName(String catalogName) {
      this.catalogName = catalogName;
      return this;
    } 
  
    public Builder setDescription(String description) {
      this.description = description;
      return this;
    } 
  
    public Builder setOwner(String owner) {
      this.owner = owner;
      return this;
    } 
  
    public Builder setFileSystemName(String fileSystemName) {
      this.fileSystemName = fileSystemName;
      return this;
    } 
  
    public Builder setFileSystemLocation(String fileSystemLocation) {
      this.fileSystemLocation = fileSystemLocation;
      return this;
    } 
  
    public Builder setProperties(Map<String, String> properties) {
      this.properties = properties;
      return this;
    } 
  
  
  
    
    /**
     * Passes the six builder values in constructor order. The builder can be reused, and each call
     * returns a fresh instance.
     */
    public IcebergCatalogInfo build() {
      return new IcebergCatalogInfo(catalogName, description, owner, fileSystemName, fileSystemLocation, properties);
    }
  }
}
