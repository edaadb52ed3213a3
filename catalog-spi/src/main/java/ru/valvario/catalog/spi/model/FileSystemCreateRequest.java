/*
 * A JSON request to define a file system by name, type, description and string properties, under
 * "file-system-name", "type", "description" and "properties". Its fields mirror the file system
 * description record one for one, with the same keys. The property map is kept as the caller's
 * reference, so later edits to that map change this request. Jackson uses the annotated
 * constructor and getters, and code may use the Builder.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Map;
import java.util.Objects;

@JsonTypeName("FileSystemCreateRequest")
public class FileSystemCreateRequest {
    private final String fileSystemName;
    private final String type;
    private final String description;
    /**
     * No copy is made, so the Map returned by getProperties is the very map that was passed in,
     * and it may be null.
     */
    private final Map<String, String> properties;

    /**
     * Jackson supplies values by key. With default settings missing keys arrive as null, and a
     * JSON object under "properties" becomes the map of string keys to string values.
     */
    @JsonCreator
    public FileSystemCreateRequest(
            @JsonProperty("file-system-name") String fileSystemName,
            @JsonProperty("type") String type,
            @JsonProperty("description") String description,
            @JsonProperty("properties") Map<String, String> properties) {
        this.fileSystemName = fileSystemName;
        this.type = type;
        this.description = description;
        this.properties = properties;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @JsonProperty("file-system-name")
    public String getFileSystemName() {
        return this.fileSystemName;
    }

    @JsonProperty("type")
    public String getType() {
        return this.type;
    }

    @JsonProperty("description")
    public String getDescription() {
        return this.description;
    }

    @JsonProperty("properties")
    public Map<String, String> getProperties() {
        return this.properties;
    }


    /**
     * Requires an exact class match and equality of all four fields under Objects.equals. Two maps
     * with the same entries match even when their implementations differ.
     */
    @Override
    public boolean equals(Object o){
        if (this == o) {
            return true;
        } else if (o == null || getClass() != o.getClass()) {
            return false;
        } else {
            FileSystemCreateRequest fileSystemCreateRequest = (FileSystemCreateRequest)o;
            return Objects.equals(fileSystemName, fileSystemCreateRequest.fileSystemName) &&
                    Objects.equals(type, fileSystemCreateRequest.type) &&
                    Objects.equals(description, fileSystemCreateRequest.description) &&
                    Objects.equals(properties, fileSystemCreateRequest.properties);
        }
    }

    /**
     * Four null fields hash to 31^4 = 923521. A non-null map contributes Map.hashCode, which is
     * the sum of its entries' hashes.
     */
    @Override
    public int hashCode(){
      return Objects.hash(fileSystemName, type, description, properties);
    }

    @Override
    public String toString(){
      // Prints every field inside single quotes, with the map in Map.toString form such as
      // properties='{k=v}'.
      return "FileSystemCreateRequest{" +
      "fileSystemName='" + fileSystemName + "'" +      ", type='" + type + "'" +      ", description='" + description + "'" +      ", properties='" + properties + "'" +
      "}";
    }

    /**
     * A mutable holder for the four values, each null until set. Setting a value again replaces
     * the earlier one.
     */
    public static class Builder {
        private String fileSystemName;
        private String type;
        private String description;
        private Map<String, String> properties;

        private Builder() {
        }

        public Builder setFileSystemName(String fileSystemName) {
            this.fileSystemName = fileSystemName;

            return this;
        }

        public Builder setType(String type) {
            this.type = type;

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

        /**
         * Hands the staged references to the constructor unchanged, so requests built from the
         * same builder share one properties map.
         */
        public FileSystemCreateRequest build() {
            return new FileSystemCreateRequest(fileSystemName, type, description, properties);
        }

    }
}
