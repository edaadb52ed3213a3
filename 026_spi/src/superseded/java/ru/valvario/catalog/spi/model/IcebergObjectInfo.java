/*
 * Describes one catalog object by its catalog name, namespace name, object name, a free-form type
 * string and two metadata location strings, one current and one previous. Jackson maps the six
 * kebab-case keys through the annotated constructor when reading and the annotated getters when
 * writing. The Builder fills the same six values by name and hands them to that constructor in
 * positional order. equals and hashCode include every field, both locations among them, so two
 * snapshots of the same named object differ once either location changes.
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
    /**
     * A plain String with no check against any fixed set of values; any text, null included, is
     * accepted and written back out as given.
     */
    private final String objectType;
    private final String metadataLocation;
    /**
     * Kept independent of metadataLocation: nothing requires the two to differ, or requires this
     * one to be set when the other is.
     */
    private final String previousMetadataLocation;

    /**
     * All six parameters are Strings, so swapping two arguments still compiles and silently stores
     * values in the wrong fields; build() depends on this exact parameter order.
     */
    @JsonCreator
    public IcebergObjectInfo(
            @JsonProperty("catalog-name") String catalogName,
            @JsonProperty("namespace-name") String namespaceName,
            @JsonProperty("object-name") String objectName,
            @JsonProperty("object-type") String objectType,
            @JsonProperty("metadata-location") String metadataLocation,
            @JsonProperty("previous-metadata-location") String previousMetadataLocation) {
        this.catalogName = catalogName;
        this.namespaceName = namespaceName;
        this.objectName = objectName;
        this.objectType = objectType;
        this.metadataLocation = metadataLocation;
        this.previousMetadataLocation = previousMetadataLocation;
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

    @JsonProperty("object-name")
    public String getObjectName() {
        return this.objectName;
    }

    @JsonProperty("object-type")
    public String getObjectType() {
        return this.objectType;
    }

    @JsonProperty("metadata-location")
    public String getMetadataLocation() {
        return this.metadataLocation;
    }

    @JsonProperty("previous-metadata-location")
    public String getPreviousMetadataLocation() {
        return this.previousMetadataLocation;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        IcebergObjectInfo icebergObjectInfo = (IcebergObjectInfo) o;
        // The && chain stops at the first field that differs; null fields match only other null
        // fields through Objects.equals.
        return Objects.equals(this.catalogName, icebergObjectInfo.catalogName)
                && Objects.equals(this.namespaceName, icebergObjectInfo.namespaceName)
                && Objects.equals(this.objectName, icebergObjectInfo.objectName)
                && Objects.equals(this.objectType, icebergObjectInfo.objectType)
                && Objects.equals(this.metadataLocation, icebergObjectInfo.metadataLocation)
                && Objects.equals(this.previousMetadataLocation, icebergObjectInfo.previousMetadataLocation);
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields equals compares, so instances that are equal always hash
        // alike.
        return Objects.hash(this.catalogName, this.namespaceName, this.objectName, 
                this.objectType, this.metadataLocation, this.previousMetadataLocation);
    }

    @Override
    public String toString() {
        // Each value is wrapped in single quotes and a null field prints as 'null', so a missing
        // value and the literal text null look the same in the output.
        return "IcebergObjectInfo{" +
                "catalogName='" + this.catalogName + '\'' +
                ", namespaceName='" + this.namespaceName + '\'' +
                ", objectName='" + this.objectName + '\'' +
                ", objectType='" + this.objectType + '\'' +
                ", metadataLocation='" + this.metadataLocation + '\'' +
                ", previousMetadataLocation='" + this.previousMetadataLocation + '\'' +
                '}';
    }

    /**
     * Setters may be chained in any order and for any subset of fields; a field never set reaches
     * the constructor as null.
     */
    public static class Builder {
        private String catalogName;
        private String namespaceName;
        private String objectName;
        private String objectType;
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

        public Builder setMetadataLocation(String metadataLocation) {
            this.metadataLocation = metadataLocation;
            return this;
        }

        public Builder setPreviousMetadataLocation(String previousMetadataLocation) {
            this.previousMetadataLocation = previousMetadataLocation;
            return this;
        }

        public IcebergObjectInfo build() {
            // Naming each setter in the caller avoids the positional mix-ups the six-String
            // constructor allows; this list must follow the constructor's parameter order.
            return new IcebergObjectInfo(
                    this.catalogName,
                    this.namespaceName,
                    this.objectName,
                    this.objectType,
                    this.metadataLocation,
                    this.previousMetadataLocation
            );
        }
    }
}
