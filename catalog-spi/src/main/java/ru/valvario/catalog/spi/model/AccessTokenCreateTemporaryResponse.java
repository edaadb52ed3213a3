/*
 * Immutable JSON value returned for a temporary access token: the principal it belongs to, the
 * token string and a ttl. Jackson maps it through the annotated constructor and getters under
 * hyphenated names. Code can build it with the builder instead. equals and hashCode compare all
 * three fields, token included. toString hides the token so that logging an instance does not
 * reveal it.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Objects;

@JsonTypeName("AccessTokenCreateTemporaryResponse")
public class AccessTokenCreateTemporaryResponse {
  private final String principalName;
  private final String accessToken;
  /**
   * The ttl is boxed, so it is null when the JSON leaves it out. The unit is not defined by this
   * class.
   */
  private final Integer ttl;

  @JsonCreator
  public AccessTokenCreateTemporaryResponse(
          @JsonProperty(value = "principal-name") String principalName, 
          @JsonProperty(value = "access-token") String accessToken, 
          @JsonProperty(value = "ttl") Integer ttl
  ) {
    this.principalName = principalName;
    this.accessToken = accessToken;
    this.ttl = ttl;
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  @JsonProperty("principal-name")
  public String getPrincipalName() {
    return principalName;
  }

  @JsonProperty("access-token")
  public String getAccessToken() {
    return accessToken;
  }

  @JsonProperty("ttl")
  public Integer getTtl() {
    return ttl;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    AccessTokenCreateTemporaryResponse accessTokenCreateTemporaryResponse = (AccessTokenCreateTemporaryResponse) o;
    return Objects.equals(principalName, accessTokenCreateTemporaryResponse.principalName)
        && Objects.equals(accessToken, accessTokenCreateTemporaryResponse.accessToken)
        && Objects.equals(ttl, accessTokenCreateTemporaryResponse.ttl);
  }

  @Override
  public int hashCode() {
    return Objects.hash(principalName, accessToken, ttl);
  }

  @Override
  public String toString() {
    // The token is masked rather than printed. A token "abc" appears as accessToken='***', and a
    // null token appears as 'null', which still shows whether a token was set.
    return "AccessTokenCreateTemporaryResponse{"
        + "principalName='" + principalName + "', "
        + "accessToken='" + (accessToken == null ? null : "***") + "', "
        + "ttl='" + ttl + "'"
        + "}";
  }

  /**
   * The builder holds the token in plain form until build, and its fields start as null.
   */
  public static class Builder {
    private String principalName;
    private String accessToken;
    private Integer ttl;

    private Builder() {}

    public Builder setPrincipalName(String principalName) {
      this.principalName = principalName;
      return this;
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
      return new AccessTokenCreateTemporaryResponse(principalName, accessToken, ttl);
    }
  }
}
