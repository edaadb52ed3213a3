/*
 * A JSON request pairing a file system name with a location string, under "file-system-name" and
 * "location". Jackson constructs it through the annotated constructor and writes it back through
 * the annotated getters. The nested Builder gives code a fluent path to the same constructor. Both
 * final fields feed equals, hashCode and toString.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Objects;

@JsonTypeName("FileSystemCheckRequest")
public class FileSystemCheckRequest {
    private final String fileSystemName;
    private final String location;

    /**
     * Jackson fills the parameters by key. With default settings, absent keys become null, and
     * nothing here checks either value.
     */
    @JsonCreator
    public FileSystemCheckRequest(
            @JsonProperty("file-system-name") String fileSystemName,
            @JsonProperty("location") String location) {
        this.fileSystemName = fileSystemName;
        this.location = location;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @JsonProperty("file-system-name")
    public String getFileSystemName() {
        return this.fileSystemName;
    }

    @JsonProperty("location")
    public String getLocation() {
        return this.location;
    }


    /**
     * Needs the same runtime class and both strings equal under Objects.equals. Locations are
     * compared as exact strings, with no normalisation.
     */
    @Override
    public boolean equals(Object o){
        if (this == o) {
            return true;
        } else if (o == null || getClass() != o.getClass()) {
            return false;
        } else {
            FileSystemCheckRequest fileSystemCheckRequest = (FileSystemCheckRequest)o;
            return Objects.equals(fileSystemName, fileSystemCheckRequest.fileSystemName) &&
                    Objects.equals(location, fileSystemCheckRequest.location);
        }
    }

    /**
     * Both null gives 31 * (31 + 0) + 0 = 961. Swapping the two values usually changes the hash,
     * because position matters in Objects.hash.
     */
    @Override
    public int hashCode(){
      return Objects.hash(fileSystemName, location);
    }

    @Override
    public String toString(){
      // Both values print in single quotes, for example location='null' when unset.
      return "FileSystemCheckRequest{" +
      "fileSystemName='" + fileSystemName + "'" +      ", location='" + location + "'" +
      "}";
    }

    /**
     * Both fields start null. Each setter returns the builder for chaining, and build() can be
     * repeated.
     */
    public static class Builder {
        private String fileSystemName;
        private String location;

        private Builder() {
        }

        public Builder setFileSystemName(String fileSystemName) {
            this.fileSystemName = fileSystemName;

            return this;
        }

        public Builder setLocation(String location) {
            this.location = location;

            return this;
        }

        public FileSystemCheckRequest build() {
            return new FileSystemCheckRequest(fileSystemName, location);
        }

    }
}
