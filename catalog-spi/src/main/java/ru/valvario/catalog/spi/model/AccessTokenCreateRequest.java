/*
 * A JSON request naming a principal and an optional-looking description under the keys
 * "principal-name" and "description". The constructor is annotated for Jackson and the getters
 * carry the same keys, so the object reads and writes with those names. The nested Builder offers
 * a fluent way to set the same two values before calling the constructor. Both fields are final
 * and drive equals, hashCode and toString.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Objects;

@JsonTypeName("AccessTokenCreateRequest")
public class AccessTokenCreateRequest {
    private final String principalName;
    private final String description;

    /**
     * Jackson binds each argument by its key. With default settings a missing key yields null, and
     * no check rejects a null principal name.
     */
    @JsonCreator
    public AccessTokenCreateRequest(
            @JsonProperty("principal-name") String principalName,
            @JsonProperty("description") String description) {
        this.principalName = principalName;
        this.description = description;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @JsonProperty("principal-name")
    public String getPrincipalName() {
        return this.principalName;
    }

    @JsonProperty("description")
    public String getDescription() {
        return this.description;
    }


    /**
     * An exact class match is required, so subclasses never compare equal. Both fields use
     * Objects.equals, so null descriptions on both sides match.
     */
    @Override
    public boolean equals(Object o){
        if (this == o) {
            return true;
        } else if (o == null || getClass() != o.getClass()) {
            return false;
        } else {
            AccessTokenCreateRequest accessTokenCreateRequest = (AccessTokenCreateRequest)o;
            return Objects.equals(principalName, accessTokenCreateRequest.principalName) &&
                    Objects.equals(description, accessTokenCreateRequest.description);
        }
    }

    /**
     * Two nulls hash to 31 * (31 + 0) + 0 = 961. Objects that are equal always share a hash,
     * because both methods read the same two fields.
     */
    @Override
    public int hashCode(){
      return Objects.hash(principalName, description);
    }

    @Override
    public String toString(){
      // Each value is wrapped in single quotes, for example principalName='alice', and a null
      // value prints as 'null'.
      return "AccessTokenCreateRequest{" +
      "principalName='" + principalName + "'" +      ", description='" + description + "'" +
      "}";
    }

    /**
     * Collects values for a fluent build. Any value not set stays null, and build() can be called
     * again to get another instance with the same values.
     */
    public static class Builder {
        private String principalName;
        private String description;

        private Builder() {
        }

        public Builder setPrincipalName(String principalName) {
            this.principalName = principalName;

            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;

            return this;
        }

        public AccessTokenCreateRequest build() {
            return new AccessTokenCreateRequest(principalName, description);
        }

    }
}
