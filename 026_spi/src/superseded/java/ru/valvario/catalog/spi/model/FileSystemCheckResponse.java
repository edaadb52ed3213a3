/*
 * A JSON response with one Boolean under the key "exists". It is built either by Jackson through
 * the annotated constructor or by code through the Builder. Equality and hashing look only at that
 * field.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Objects;

@JsonTypeName("FileSystemCheckResponse")
public class FileSystemCheckResponse {
    /**
     * Boxed, so it can be null as well as true or false. Unboxing it without a null check throws a
     * NullPointerException.
     */
    private final Boolean exists;

    @JsonCreator
    public FileSystemCheckResponse(
            @JsonProperty("exists") Boolean exists) {
        this.exists = exists;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @JsonProperty("exists")
    public Boolean getExists() {
        return this.exists;
    }


    /**
     * Compares the exact class first and then the flag with Objects.equals, so null matches only
     * null.
     */
    @Override
    public boolean equals(Object o){
        if (this == o) {
            return true;
        } else if (o == null || getClass() != o.getClass()) {
            return false;
        } else {
            FileSystemCheckResponse fileSystemCheckResponse = (FileSystemCheckResponse)o;
            return Objects.equals(exists, fileSystemCheckResponse.exists);
        }
    }

    /**
     * Objects.hash over one value gives 31 + value.hashCode(). TRUE gives 31 + 1231 = 1262, FALSE
     * gives 1268, and null gives 31.
     */
    @Override
    public int hashCode(){
      return Objects.hash(exists);
    }

    @Override
    public String toString(){
      return "FileSystemCheckResponse{" +
      "exists='" + exists + "'" +
      "}";
    }

    /**
     * The flag starts null, so build() without setExists produces a response whose getExists()
     * returns null.
     */
    public static class Builder {
        private Boolean exists;

        private Builder() {
        }

        public Builder setExists(Boolean exists) {
            this.exists = exists;

            return this;
        }

        public FileSystemCheckResponse build() {
            return new FileSystemCheckResponse(exists);
        }

    }
}
