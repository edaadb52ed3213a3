/*
 * Immutable description of a namespace: catalog name, namespace name, owner and a string property
 * map, exchanged as JSON under the keys catalog-name, namespace-name, owner and properties. The
 * annotated constructor serves deserialization and the annotated getters serve serialization, so
 * both directions share the same keys. newBuilder gives a chained alternative that ends in the
 * same constructor.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Map;
import java.util.Objects;

@JsonTypeName("IcebergNamespaceInfo")
public class IcebergNamespaceInfo {

  private final String catalogName;
  private final String namespaceName;
  private final String owner;
  private final Map<String, String> properties;

  /**
   * No argument is validated; absent JSON keys become null, and the property map is stored as the
   * given reference.
   */
  @JsonCreator
  public IcebergNamespaceInfo(
      @JsonProperty("catalog-name") String catalogName,
      @JsonProperty("namespace-name") String namespaceName,
      @JsonProperty("owner") String owner,
      @JsonProperty("properties") Map<String, String> properties
  ) {
    this.catalogName = catalogName;
    this.namespaceName = namespaceName;
    this.owner = owner;
    this.properties = properties;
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

  @JsonProperty("owner")
  public String getOwner() { return owner; }

  /**
   * Returns the same map reference that the constructor received.
   */
  @JsonProperty("properties")
  public Map<String, String> getProperties() { return properties; }

  /**
   * Equal only for the same runtime class with all four fields equal under Objects.equals; two
   * null property maps count as equal, but a null map and an empty map do not.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    IcebergNamespaceInfo icebergNamespaceInfo = (IcebergNamespaceInfo) o;

    return Objects.equals(this.catalogName, icebergNamespaceInfo.catalogName) &&
        Objects.equals(this.namespaceName, icebergNamespaceInfo.namespaceName) &&
        Objects.equals(this.owner, icebergNamespaceInfo.owner) &&
        Objects.equals(this.properties, icebergNamespaceInfo.properties);
  }

  @Override
  public int hashCode() {
    // With all four fields null this returns 923521, which is 31 to the fourth power, since each
    // null contributes 0.
    return Objects.hash(catalogName, namespaceName, owner, properties);
  }

  @Override
  public String toString() {

    return "IcebergNamespaceInfo{" +
        "catalogName='" + catalogName + '\'' +
        ", namespaceName='" + namespaceName + '\'' +
        ", owner='" + owner + '\'' +
        ", properties='" + properties + '\'' +
        '}';
  }

  /**
   * Fields left unset are passed to the constructor as null, and a later setter call overwrites an
   * earlier one.
   */
  public static class Builder {

    private String catalogName;
    private String namespaceName;
    private String owner;
    private Map<String, String> properties;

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

    public Builder setOwner(String owner) {
      this.owner = owner;
      return this;
    }

    public Builder setProperties(Map<String, String> properties) {
      this.properties = properties;
      return this;
    }

    public IcebergNamespaceInfo build() {
      return new IcebergNamespaceInfo(catalogName, namespaceName, owner, properties);
    }
  }
}
