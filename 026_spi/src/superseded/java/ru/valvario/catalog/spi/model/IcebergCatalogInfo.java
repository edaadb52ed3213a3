/*
 * Carries five values that describe an Iceberg catalog: its name, a description, the name of a
 * file system, a location in that file system, and a string property map. Jackson maps these to
 * the keys catalog-name, description, file-system-name, file-system-location and properties
 * through the annotated constructor and getters. Code building one by hand goes through the
 * Builder, whose build passes the fields to the same constructor in the same order. The map is
 * stored as given, so later changes the caller makes to it show through getProperties.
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
    private final String fileSystemName;
    private final String fileSystemLocation;
    private final Map<String, String> properties;

    /**
     * Argument order matters, because Builder.build passes catalogName, description,
     * fileSystemName, fileSystemLocation and properties by position. Reordering the parameters
     * here must be matched there, or values of the same String type would silently swap.
     */
    @JsonCreator
    public IcebergCatalogInfo(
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
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        IcebergCatalogInfo icebergCatalogInfo = (IcebergCatalogInfo) o;
        // All five fields take part, each compared with Objects.equals so that two nulls count as
        // equal. Map equality ignores entry order, so {a=1, b=2} equals {b=2, a=1}.
        return Objects.equals(catalogName, icebergCatalogInfo.catalogName) &&
            Objects.equals(description, icebergCatalogInfo.description) &&
            Objects.equals(fileSystemName, icebergCatalogInfo.fileSystemName) &&
            Objects.equals(fileSystemLocation, icebergCatalogInfo.fileSystemLocation) &&
            Objects.equals(properties, icebergCatalogInfo.properties);
    }

    @Override
    public int hashCode() {
        // This must hash the same fields that equals compares. Adding a field to one method and
        // not the other breaks use of this class as a map key or set element.
        return Objects.hash(catalogName, description, fileSystemName, fileSystemLocation, properties);
    }

    @Override
    public String toString() {
        // Every field, the map included, is wrapped in single quotes. For example, a map holding
        // a=b prints as properties='{a=b}', and an unset description prints as description='null'.
        return "IcebergCatalogInfo{" +
            "catalogName='" + catalogName + '\'' +
            ", description='" + description + '\'' +
            ", fileSystemName='" + fileSystemName + '\'' +
            ", fileSystemLocation='" + fileSystemLocation + '\'' +
            ", properties='" + properties + '\'' +
            '}';
    }

    /**
     * Fields never set reach the constructor as null. A builder can be reused, and each build call
     * returns a new object made from the builder's current field values.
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

        public IcebergCatalogInfo build() {
            return new IcebergCatalogInfo(catalogName, description, fileSystemName, fileSystemLocation, properties);
        }

    }

}
