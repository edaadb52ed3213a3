/*
 * Holds the four values of an update request for a file system: a name and a description, each
 * carried as a StringValue object, a map under updated-properties, and a set of property keys
 * under removed-properties. Jackson builds it through the annotated constructor and writes it
 * through the getters under those same keys, while Java callers use the Builder. The class stores
 * what it is given and applies nothing itself, so how the fields are combined with an existing
 * file system depends on whoever reads the request.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

@JsonTypeName("FileSystemUpdateRequest")
public class FileSystemUpdateRequest {

    private final StringValue fileSystemName;
    private final StringValue description;
    private final Map<String, String> updatedProperties;
    private final Set<String> removedProperties;

    /**
     * Each key absent from the JSON arrives as null. A StringValue field is whatever Jackson
     * produces for the StringValue type.
     */
    @JsonCreator
    public FileSystemUpdateRequest(
            @JsonProperty("file-system-name") StringValue fileSystemName,
            @JsonProperty("description") StringValue description,
            @JsonProperty("updated-properties") Map<String, String> updatedProperties,
            @JsonProperty("removed-properties") Set<String> removedProperties) {
        this.fileSystemName = fileSystemName;
        this.description = description;
        this.updatedProperties = updatedProperties;
        this.removedProperties = removedProperties;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @JsonProperty("file-system-name")
    public StringValue getFileSystemName() {
        return fileSystemName;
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

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        FileSystemUpdateRequest fileSystemUpdateRequest = (FileSystemUpdateRequest) o;
        // The first two fields compare through StringValue's own equals. The map and the set
        // compare by content, so element order does not matter.
        return Objects.equals(fileSystemName, fileSystemUpdateRequest.fileSystemName) &&
            Objects.equals(description, fileSystemUpdateRequest.description) &&
            Objects.equals(updatedProperties, fileSystemUpdateRequest.updatedProperties) &&
            Objects.equals(removedProperties, fileSystemUpdateRequest.removedProperties);
    }

    @Override
    public int hashCode() {
        // This hashes the same four fields that equals compares, so equal requests hash alike.
        // Nulls are allowed in any position.
        return Objects.hash(fileSystemName, description, updatedProperties, removedProperties);
    }

    @Override
    public String toString() {
        // The StringValue fields appear through their own toString. For example, a removed set
        // holding only "x" shows as removedProperties='[x]'.
        return "FileSystemUpdateRequest{" +
            "fileSystemName='" + fileSystemName + '\'' +
            ", description='" + description + '\'' +
            ", updatedProperties='" + updatedProperties + '\'' +
            ", removedProperties='" + removedProperties + '\'' +
            '}';
    }

    /**
     * Setters chain by returning this, and unset fields stay null. The builder holds the map and
     * set references it was given and passes them unchanged to the constructor.
     */
    public static class Builder {

        private StringValue fileSystemName;
        private StringValue description;
        private Map<String, String> updatedProperties;
        private Set<String> removedProperties;

        private Builder() {
        }

        public Builder setFileSystemName(StringValue fileSystemName) {
            this.fileSystemName = fileSystemName;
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

        public FileSystemUpdateRequest build() {
            return new FileSystemUpdateRequest(fileSystemName, description, updatedProperties, removedProperties);
        }

    }

}
