/*
 * Holds an update request for a catalog: three StringValue objects for the name, the description
 * and the file-system location, a map under updated-properties, and a set of keys under
 * removed-properties. Unlike IcebergCatalogCreateRequest, it has no file-system-name field, so the
 * JSON key file-system-name is not read by the constructor and not written by any getter. Jackson
 * uses the annotated constructor and getters, and Java code uses the Builder, whose build passes
 * the five fields to the constructor in order.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

@JsonTypeName("IcebergCatalogUpdateRequest")
public class IcebergCatalogUpdateRequest {

    private final StringValue catalogName;
    private final StringValue description;
    private final StringValue fileSystemLocation;
    private final Map<String, String> updatedProperties;
    private final Set<String> removedProperties;

    /**
     * Jackson fills each parameter from its JSON key, and a missing key gives null. The map and
     * set are kept as the references Jackson or the builder supplied.
     */
    @JsonCreator
    public IcebergCatalogUpdateRequest(
            @JsonProperty("catalog-name") StringValue catalogName,
            @JsonProperty("description") StringValue description,
            @JsonProperty("file-system-location") StringValue fileSystemLocation,
            @JsonProperty("updated-properties")Map<String, String> updatedProperties,
            @JsonProperty("removed-properties") Set<String> removedProperties) {
        this.catalogName = catalogName;
        this.description = description;
        this.fileSystemLocation = fileSystemLocation;
        this.updatedProperties = updatedProperties;
        this.removedProperties = removedProperties;
    }

    public static Builder newBuilder () {
        return new Builder();
    }

    @JsonProperty("catalog-name")
    public StringValue getCatalogName() {
        return catalogName;
    }

    @JsonProperty("description")
    public StringValue getDescription() {
        return description;
    }

    @JsonProperty("file-system-location")
    public StringValue getFileSystemLocation() {
        return fileSystemLocation;
    }

    @JsonProperty("updated-properties")
    public Map<String, String> getUpdatedProperties() {
        return updatedProperties;
    }

    @JsonProperty("removed-properties")
    public Set<String> getRemovedProperties() {
        return removedProperties;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        IcebergCatalogUpdateRequest icebergCatalogUpdateRequest = (IcebergCatalogUpdateRequest) o;
        // The three StringValue fields compare through StringValue.equals. The map and the set
        // compare by content, regardless of order.
        return Objects.equals(catalogName, icebergCatalogUpdateRequest.catalogName) &&
            Objects.equals(description, icebergCatalogUpdateRequest.description) &&
            Objects.equals(fileSystemLocation, icebergCatalogUpdateRequest.fileSystemLocation) &&
            Objects.equals(updatedProperties, icebergCatalogUpdateRequest.updatedProperties) &&
            Objects.equals(removedProperties, icebergCatalogUpdateRequest.removedProperties);
    }

    @Override
    public int hashCode() {
        // This hashes the same five fields that equals compares. Adding a field to one method
        // alone would make equal objects hash differently.
        return Objects.hash(catalogName, description, fileSystemLocation, updatedProperties, removedProperties);
    }

    @Override
    public String toString() {
        // The StringValue fields print through their own toString. For example, an updated map
        // {k=v} shows as updatedProperties='{k=v}'.
        return "IcebergCatalogUpdateRequest{" +
            "catalogName='" + catalogName + '\'' +
            ", description='" + description + '\'' +
            ", fileSystemLocation='" + fileSystemLocation + '\'' +
            ", updatedProperties='" + updatedProperties + '\'' +
            ", removedProperties='" + removedProperties + '\'' +
            '}';
    }

    /**
     * Each setter overwrites one field and returns this so calls can chain. Fields never set go to
     * the constructor as null.
     */
    public static class Builder {

        private StringValue catalogName;
        private StringValue description;
        private StringValue fileSystemLocation;
        private Map<String, String> updatedProperties;
        private Set<String> removedProperties;

        private Builder() {
        }

        public Builder setCatalogName(StringValue catalogName) {
            this.catalogName = catalogName;
            return this;
        }

        public Builder setDescription(StringValue description) {
            this.description = description;
            return this;
        }

        public Builder setFileSystemLocation(StringValue fileSystemLocation) {
            this.fileSystemLocation = fileSystemLocation;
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

        public IcebergCatalogUpdateRequest build() {
            // The argument order here must match the constructor's parameter order: catalogName,
            // description, fileSystemLocation, updatedProperties, removedProperties.
            return new IcebergCatalogUpdateRequest(catalogName, description, fileSystemLocation, updatedProperties, removedProperties);
        }

    }

}
