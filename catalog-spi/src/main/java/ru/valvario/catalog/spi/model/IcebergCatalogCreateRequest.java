/*
 * Carries the five values needed to create a catalog: a name, a description, a file-system name, a
 * location in that file system, and a string property map. These are exactly the fields and JSON
 * keys of IcebergCatalogInfo, so a create body and a catalog description serialize to the same
 * JSON shape. Because equals checks the exact class, though, an object of one class is never equal
 * to an object of the other. An instance comes from the annotated constructor during
 * deserialization or from the Builder, which calls that constructor positionally.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Map;
import java.util.Objects;

@JsonTypeName("IcebergCatalogCreateRequest")
public class IcebergCatalogCreateRequest {

    private final String catalogName;
    private final String description;
    private final String fileSystemName;
    private final String fileSystemLocation;
    private final Map<String, String> properties;

    /**
     * Every parameter is a plain String or map, and any key missing from the input arrives as
     * null. Nothing here checks for empty names or locations.
     */
    @JsonCreator
    public IcebergCatalogCreateRequest(
            @JsonProperty("catalog-name") String catalogName,
            @JsonProperty("description") String description,
            @JsonProperty("file-system-name") String fileSystemName,
            @JsonProperty("file-system-location") String fileSystemLocation,
            @JsonProperty("properties") Map<String, String> properties) {
        this.catalogName = catalogName;
        this.description = description;
        this.fileSystemName = fileSystemName;
        this.fileSystemLocation = fileSystemLocation;
        this.properties = properties;
    }

    public static Builder newBuilder () {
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
        // The getClass test makes an IcebergCatalogInfo with identical field values unequal to
        // this object.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        IcebergCatalogCreateRequest icebergCatalogCreateRequest = (IcebergCatalogCreateRequest) o;
        // All five fields are compared in order, and the && chain stops at the first mismatch. A
        // null on both sides counts as a match.
        return Objects.equals(catalogName, icebergCatalogCreateRequest.catalogName) &&
            Objects.equals(description, icebergCatalogCreateRequest.description) &&
            Objects.equals(fileSystemName, icebergCatalogCreateRequest.fileSystemName) &&
            Objects.equals(fileSystemLocation, icebergCatalogCreateRequest.fileSystemLocation) &&
            Objects.equals(properties, icebergCatalogCreateRequest.properties);
    }

    @Override
    public int hashCode() {
        // This hashes the same five fields as equals. For example, two requests that differ only
        // in description give different results from equals, though their hashes may collide.
        return Objects.hash(catalogName, description, fileSystemName, fileSystemLocation, properties);
    }

    @Override
    public String toString() {
        // Each value is quoted, including the map. For example, a request with only catalogName
        // "c" set prints catalogName='c' followed by four 'null' entries.
        return "IcebergCatalogCreateRequest{" +
            "catalogName='" + catalogName + '\'' +
            ", description='" + description + '\'' +
            ", fileSystemName='" + fileSystemName + '\'' +
            ", fileSystemLocation='" + fileSystemLocation + '\'' +
            ", properties='" + properties + '\'' +
            '}';
    }

    /**
     * The builder's fields mirror the constructor's parameters. Build passes them in declaration
     * order, so adding a field means updating the constructor call as well.
     */
    public static class Builder {

        private String catalogName;
        private String description;
        private String fileSystemName;
        private String fileSystemLocation;
        private Map<String, String> properties;

        private Builder() {
        }

        public Builder setCatalogName(String catalogName) {
            this.catalogName = catalogName;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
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

        public IcebergCatalogCreateRequest build() {
            return new IcebergCatalogCreateRequest(catalogName, description, fileSystemName, fileSystemLocation, properties);
        }

    }

}
