/*
 * Immutable record of one catalog object: its catalog, namespace and name, a free-form type
 * string, its owner, and its current and previous metadata locations. Jackson maps it to the keys
 * catalog-name, namespace-name, object-name, object-type, owner, metadata-location and
 * previous-metadata-location. It reads through the annotated constructor and writes through the
 * annotated getters. Callers may instead use newBuilder and chained setters, whose build passes
 * all seven values to that constructor in order.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Objects;

@JsonTypeName("IcebergObjectInfo")
public class IcebergObjectInfo {

  private final String catalogName;
  private final String namespaceName;
  private final String objectName;
  private final String objectType;
  private final String owner;
  private final String metadataLocation;
  private final String previousMetadataLocation;

  /**
   * All seven strings are stored without checks, so any may be null; objectType is a plain String
   * and accepts any value.
   */
  @JsonCreator
  public IcebergObjectInfo(
      @JsonProperty("catalog-name") String catalogName,
      @JsonProperty("namespace-name") String namespaceName,
      @JsonProperty("object-name") String objectName,
      @JsonProperty("object-type") String objectType,
      @JsonProperty("owner") String owner,
      @JsonProperty("metadata-location") String metadataLocation,
      @JsonProperty("previous-metadata-location") String previousMetadataLocation
  ) {
    this.catalogName = catalogName;
    this.namespaceName = namespaceName;
    this.objectName = objectName;
    this.objectType = objectType;
    this.owner = owner;
    this.metadataLocation = metadataLocation;
    this.previousMetadataLocation = previousMetadataLocation;
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  @JsonProperty("catalog-name")
  public String getCatalogName() {
    return catalogName;
  }

  @JsonProperty("namespace-name")
  public String getNamespaceName() {
    return namespaceName;
  }

  @JsonProperty("object-name")
  public String getObjectName() {
    return objectName;
  }

  /**
   * No set of allowed values is enforced here; the string comes back exactly as stored.
   */
  @JsonProperty("object-type")
  public String getObjectType() {
    return objectType;
  }

  @JsonProperty("owner")
  public String getOwner() {
    return owner;
  }

  @JsonProperty("metadata-location")
  public String getMetadataLocation() {
    return metadataLocation;
  }

  /**
   * Kept as its own field alongside metadataLocation, so both locations travel together in JSON
   * and take part in equality.
   */
  @JsonProperty("previous-metadata-location")
  public String getPreviousMetadataLocation() {
    return previousMetadataLocation;
  }

  /**
   * Instances are equal only for the same runtime class and when all seven fields match; a
   * difference in either metadata location alone makes two otherwise identical objects unequal.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    IcebergObjectInfo icebergObjectInfo = (IcebergObjectInfo) o;

    return Objects.equals(this.catalogName, icebergObjectInfo.catalogName) &&
        Objects.equals(this.namespaceName, icebergObjectInfo.namespaceName) &&
        Objects.equals(this.objectName, icebergObjectInfo.objectName) &&
        Objects.equals(this.objectType, icebergObjectInfo.objectType) &&
        Objects.equals(this.owner, icebergObjectInfo.owner) &&
        Objects.equals(this.metadataLocation, icebergObjectInfo.metadataLocation) &&
        Objects.equals(this.previousMetadataLocation, icebergObjectInfo.previousMetadataLocation);
  }

  @Override
  public int hashCode() {

    // Uses the same seven fields as equals, so equal objects always get equal hashes.
    return Objects.hash(catalogName, namespaceName, objectName, objectType, owner, metadataLocation, previousMetadataLocation);
  }

  @Override
  public String toString() {

    // Each value appears in single quotes, and a null one prints as 'null'.
    return "IcebergObjectInfo{" +
        "catalogName='" + catalogName + '\'' +
        ", namespaceName='" + namespaceName + '\'' +
        ", objectName='" + objectName + '\'' +
        ", objectType='" + objectType + '\'' +
        ", owner='" + owner + '\'' +
        ", metadataLocation='" + metadataLocation + '\'' +
        ", previousMetadataLocation='" + previousMetadataLocation + '\'' +
        '}';
  }

  /**
   * Collects values through setters that return the builder for chaining; the order of calls does
   * not matter, and fields never set stay null.
   */
  public static class Builder {

    private String catalogName;
    private String namespaceName;
    private String objectName;
    private String objectType;
    private String owner;
    private String metadataLocation;
    private String previousMetadataLocation;

    private Builder() {
    }

    public Builder setCatalogName(String catalogName) {
      this.catalogName = catalogName;
      return this;
    }

    public Builder setNamespaceName(String namespaceName) {
      this.namespaceName = namespaceName;
      return this;
    }

    public Builder setObjectName(String objectName) {
      this.objectName = objectName;
      return this;
    }

    public Builder setObjectType(String objectType) {
      this.objectType = objectType;
      return this;
    }

    public Builder setOwner(String owner) {
      this.owner = owner;
      return this;
    }

    public Builder setMetadataLocation(String metadataLocation) {
      this.metadataLocation = metadataLocation;
      return this;
    }

    public Builder setPreviousMetadataLocation(String previousMetadataLocation) {
      this.previousMetadataLocation = previousMetadataLocation;
      return this;
    }

    /**
     * The argument order here must follow the constructor's parameter order. All seven are
     * Strings, so swapping two would still compile but put values in the wrong fields.
     */
    public IcebergObjectInfo build() {
      return new IcebergObjectInfo(catalogName, namespaceName, objectName, objectType, owner, metadataLocation, previousMetadataLocation);
    }
  }
}
