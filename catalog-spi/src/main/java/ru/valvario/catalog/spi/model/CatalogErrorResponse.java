/*
 * Wraps a single CatalogError under the JSON key "error", built by Jackson through the annotated
 * constructor or by code through the Builder. Equality, hashing and the text form all delegate to
 * CatalogError's own methods.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Objects;

@JsonTypeName("CatalogErrorResponse")
public class CatalogErrorResponse {
    /**
     * Final but may be null, because neither the constructor nor the builder checks it.
     */
    private final CatalogError error;

    @JsonCreator
    public CatalogErrorResponse(
            @JsonProperty("error") CatalogError error) {
        this.error = error;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @JsonProperty("error")
    public CatalogError getError() {
        return this.error;
    }


    /**
     * After the exact-class check, the result rests on CatalogError.equals through Objects.equals.
     */
    @Override
    public boolean equals(Object o){
        if (this == o) {
            return true;
        } else if (o == null || getClass() != o.getClass()) {
            return false;
        } else {
            CatalogErrorResponse catalogErrorResponse = (CatalogErrorResponse)o;
            return Objects.equals(error, catalogErrorResponse.error);
        }
    }

    @Override
    public int hashCode(){
      return Objects.hash(error);
    }

    @Override
    public String toString(){
      // Embeds the nested error's own toString inside single quotes, for example error='null' when
      // absent.
      return "CatalogErrorResponse{" +
      "error='" + error + "'" +
      "}";
    }

    /**
     * Without a setError call, build() produces a response whose getError() returns null.
     */
    public static class Builder {
        private CatalogError error;

        private Builder() {
        }

        public Builder setError(CatalogError error) {
            this.error = error;

            return this;
        }

        public CatalogErrorResponse build() {
            return new CatalogErrorResponse(error);
        }

    }
}
