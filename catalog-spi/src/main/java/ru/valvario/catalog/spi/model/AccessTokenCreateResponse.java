/*
 * Immutable response model that Jackson creates through the annotated two-argument constructor and
 * writes back out through the annotated getters, using the same hyphenated property names in both
 * directions. The nested Builder is a mutable alternative for code that collects the two values
 * step by step before a single constructor call.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Objects;

/**
 * Token creation result, carrying the id under access-token-id and the token value under
 * access-token.
 */
@JsonTypeName("AccessTokenCreateResponse")
public class AccessTokenCreateResponse {
    private final String accessTokenId;
    private final String accessToken;

    @JsonCreator
    public AccessTokenCreateResponse(
            @JsonProperty("access-token-id") String accessTokenId,
            @JsonProperty("access-token") String accessToken) {
        this.accessTokenId = accessTokenId;
        this.accessToken = accessToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @JsonProperty("access-token-id")
    public String getAccessTokenId() {
        return this.accessTokenId;
    }

    @JsonProperty("access-token")
    public String getAccessToken() {
        return this.accessToken;
    }


    @Override
    public boolean equals(Object o){
        // The getClass comparison below means a subclass instance never equals this class.
        if (this == o) {
            return true;
        } else if (o == null || getClass() != o.getClass()) {
            return false;
        } else {
            AccessTokenCreateResponse accessTokenCreateResponse = (AccessTokenCreateResponse)o;
            return Objects.equals(accessTokenId, accessTokenCreateResponse.accessTokenId) &&
                    Objects.equals(accessToken, accessTokenCreateResponse.accessToken);
        }
    }

    @Override
    public int hashCode(){
      // Hashes exactly the two fields that equals compares, so equal instances always produce the
      // same hash code.
      return Objects.hash(accessTokenId, accessToken);
    }

    @Override
    public String toString(){
      // A set token is masked as *** and a null token prints as null, so log output shows whether
      // a token is present without exposing it. The id prints unmasked.
      return "AccessTokenCreateResponse{" +
      "accessTokenId='" + accessTokenId + "'" +      ", accessToken='" + (accessToken == null ? null : "***") + "'" +
      "}";
    }

    /**
     * Builder state is separate from every built response, so calling a setter after build and
     * then building again gives a new instance and leaves the earlier ones unchanged.
     */
    public static class Builder {
        private String accessTokenId;
        private String accessToken;

        /**
         * The private constructor means a Builder can only be obtained through newBuilder.
         */
        private Builder() {
        }

        public Builder setAccessTokenId(String accessTokenId) {
            this.accessTokenId = accessTokenId;

            return this;
        }

        public Builder setAccessToken(String accessToken) {
            this.accessToken = accessToken;

            return this;
        }

        /**
         * No field is required; unset values reach the constructor as null.
         */
        public AccessTokenCreateResponse build() {
            return new AccessTokenCreateResponse(accessTokenId, accessToken);
        }

    }
}
