/*
 * Describes a named file system: its name, a type string, a description and a string property map,
 * under the JSON keys "file-system-name", "type", "description" and "properties". Jackson builds
 * it through the annotated constructor and reads it back through the annotated getters. Code can
 * also build it through the Builder, which forwards the same four values. All four fields take
 * part in equals, hashCode and toString.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Map;
import java.util.Objects;

@JsonTypeName("FileSystemInfo")
public class FileSystemInfo {
    private final String fileSystemName;
    private final String type;
    private final String description;
    /**
     * Kept as the caller's own Map reference with no copy. Changing that map later changes this
     * object's equality and hash.
     */
    private final Map<String, String> properties;

    /**
     * Jackson matches each parameter by its JSON key. With default settings, keys missing from the
     * input become null.
     */
    @JsonCreator
    public FileSystemInfo(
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
     * Two objects are equal only when they have the same runtime class and all four fields match
     * under Objects.equals. The property maps are compared by entries, regardless of map
     * implementation.
     */
    @Override
    public boolean equals(Object o){
        if (this == o) {
            return true;
        } else if (o == null || getClass() != o.getClass()) {
            return false;
        } else {
            FileSystemInfo fileSystemInfo = (FileSystemInfo)o;
            return Objects.equals(fileSystemName, fileSystemInfo.fileSystemName) &&
                    Objects.equals(type, fileSystemInfo.type) &&
                    Objects.equals(description, fileSystemInfo.description) &&
                    Objects.equals(properties, fileSystemInfo.properties);
        }
    }

    /**
     * With all four fields null, Objects.hash returns 31^4 = 923521. Any non-null field mixes in
     * its own hash at its position.
     */
    @Override
    public int hashCode(){
      return Objects.hash(fileSystemName, type, description, properties);
    }

    @Override
    public String toString(){
      // The property map prints through Map.toString inside quotes, for example
      // properties='{k=v}'. A null field prints as 'null'.
      return "FileSystemInfo{" +
      "fileSystemName='" + fileSystemName + "'" +      ", type='" + type + "'" +      ", description='" + description + "'" +      ", properties='" + properties + "'" +
      "}";
    }

    /**
     * Each setter overwrites the staged value and returns the same builder for chaining. Values
     * never set reach the constructor as null.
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
         * Passes the staged references straight through, so a map given to setProperties is shared
         * by every object built from this builder.
         */
        public FileSystemInfo build() {
            return new FileSystemInfo(fileSystemName, type, description, properties);
        }

    }
}
