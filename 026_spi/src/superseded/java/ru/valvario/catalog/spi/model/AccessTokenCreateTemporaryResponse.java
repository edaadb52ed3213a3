/*
 * A JSON value holding an access token string and an Integer ttl, mapped to the keys
 * "access-token" and "ttl". Jackson reads it through the annotated constructor and writes it
 * through the annotated getters, while Java code can assemble one through the nested Builder. Both
 * fields are final, and they are the only state used by equals, hashCode and toString.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Objects;

@JsonTypeName("AccessTokenCreateTemporaryResponse")
public class AccessTokenCreateTemporaryResponse {
    private final String accessToken;
    private final Integer ttl;

    /**
     * Jackson passes the values found under each key. With default settings a key absent from the
     * JSON arrives as null, because both parameters are reference types.
     */
    @JsonCreator
    public AccessTokenCreateTemporaryResponse(
            @JsonProperty("access-token") String accessToken,
            @JsonProperty("ttl") Integer ttl) {
        this.accessToken = accessToken;
        this.ttl = ttl;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @JsonProperty("access-token")
    public String getAccessToken() {
        return this.accessToken;
    }

    @JsonProperty("ttl")
    public Integer getTtl() {
        return this.ttl;
    }


    /**
     * Requires the exact same runtime class, so a subclass instance never matches. Fields are
     * compared with Objects.equals, so two null tokens count as equal.
     */
    @Override
    public boolean equals(Object o){
        if (this == o) {
            return true;
        } else if (o == null || getClass() != o.getClass()) {
            return false;
        } else {
            AccessTokenCreateTemporaryResponse accessTokenCreateTemporaryResponse = (AccessTokenCreateTemporaryResponse)o;
            return Objects.equals(accessToken, accessTokenCreateTemporaryResponse.accessToken) &&
                    Objects.equals(ttl, accessTokenCreateTemporaryResponse.ttl);
        }
    }

    /**
     * Combines both fields with Objects.hash. With both null the result is 31 * (31 + 0) + 0 =
     * 961.
     */
    @Override
    public int hashCode(){
      return Objects.hash(accessToken, ttl);
    }

    @Override
    public String toString(){
      return "AccessTokenCreateTemporaryResponse{" +
      "accessToken='" + accessToken + "'" +      ", ttl='" + ttl + "'" +
      "}";
    }

    /**
     * A mutable, single-threaded staging object. A field left unset reaches the constructor as
     * null, and each build() call returns a new response.
     */
    public static class Builder {
        private String accessToken;
        private Integer ttl;

        private Builder() {
        }

        public Builder setAccessToken(String accessToken) {
            this.accessToken = accessToken;

            return this;
        }

        public Builder setTtl(Integer ttl) {
            this.ttl = ttl;

            return this;
        }

        public AccessTokenCreateTemporaryResponse build() {
            return new AccessTokenCreateTemporaryResponse(accessToken, ttl);
        }

    }
}
