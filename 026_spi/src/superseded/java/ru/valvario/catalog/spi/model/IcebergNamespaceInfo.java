/*
 * Final-field JSON value holding a catalog name, a namespace name and a string-to-string property
 * map. Jackson reads it through the annotated constructor and writes it through the annotated
 * getters, so the keys catalog-name, namespace-name and properties are the same in both
 * directions. The nested Builder is a second route into that same constructor for code that sets
 * fields by name. equals, hashCode and toString all cover the same three fields, so two instances
 * with equal names and equal maps are interchangeable.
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
    /**
     * Holds the map reference exactly as passed in, with no copy, so later changes the caller
     * makes to that map show through getProperties, equals and hashCode.
     */
    private final Map<String, String> properties;

    /**
     * Nothing is checked and any argument may be null; with Jackson's default settings a key
     * missing from the JSON arrives here as null.
     */
    @JsonCreator
    public IcebergNamespaceInfo(
            @JsonProperty("catalog-name") String catalogName,
            @JsonProperty("namespace-name") String namespaceName,
            @JsonProperty("properties") Map<String, String> properties) {
        this.catalogName = catalogName;
        this.namespaceName = namespaceName;
        this.properties = properties;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @JsonProperty("catalog-name")
    public String getCatalogName() {
        return this.catalogName;
    }

    @JsonProperty("namespace-name")
    public String getNamespaceName() {
        return this.namespaceName;
    }

    @JsonProperty("properties")
    public Map<String, String> getProperties() {
        return this.properties;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing getClass rather than using instanceof means an instance of a subclass never
        // equals an instance of this class, even with identical fields.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        IcebergNamespaceInfo icebergNamespaceInfo = (IcebergNamespaceInfo) o;
        // Objects.equals treats two null values as equal, so two instances that both lack a
        // namespace name still compare equal on that field.
        return Objects.equals(this.catalogName, icebergNamespaceInfo.catalogName)
                && Objects.equals(this.namespaceName, icebergNamespaceInfo.namespaceName)
                && Objects.equals(this.properties, icebergNamespaceInfo.properties);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, which keeps equal objects on equal hashes;
        // mutating the shared properties map changes the hash of an instance already stored in a
        // hash-based collection.
        return Objects.hash(this.catalogName, this.namespaceName, this.properties);
    }

    @Override
    public String toString() {
        return "IcebergNamespaceInfo{" +
                "catalogName='" + this.catalogName + '\'' +
                ", namespaceName='" + this.namespaceName + '\'' +
                ", properties='" + this.properties + '\'' +
                '}';
    }

    /**
     * Fields never set stay null and are passed to the constructor unchanged; build() may be
     * called again and each call returns a new instance that shares the same map reference.
     */
    public static class Builder {
        private String catalogName;
        private String namespaceName;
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

        public Builder setProperties(Map<String, String> properties) {
            this.properties = properties;
            return this;
        }

        public IcebergNamespaceInfo build() {
            return new IcebergNamespaceInfo(this.catalogName, this.namespaceName, this.properties);
        }
    }
}
