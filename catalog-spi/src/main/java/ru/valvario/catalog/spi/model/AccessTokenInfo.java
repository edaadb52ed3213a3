/*
 * A JSON record for one access token: its id, its principal name and a description, under
 * "access-token-id", "principal-name" and "description". Instances appear as the list elements of
 * the token list response, so the record's equals and hashCode decide how list pages compare.
 * Jackson uses the annotated constructor and getters, and code can use the Builder instead.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Objects;

@JsonTypeName("AccessTokenInfo")
public class AccessTokenInfo {
    private final String accessTokenId;
    private final String principalName;
    private final String description;

    /**
     * Parameter order is id, principal name, then description. The Builder's build() passes them
     * in that same order, so reordering here must be matched there.
     */
    @JsonCreator
    public AccessTokenInfo(
            @JsonProperty("access-token-id") String accessTokenId,
            @JsonProperty("principal-name") String principalName,
            @JsonProperty("description") String description) {
        this.accessTokenId = accessTokenId;
        this.principalName = principalName;
        this.description = description;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @JsonProperty("access-token-id")
    public String getAccessTokenId() {
        return this.accessTokenId;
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
     * Two records match only when they have the same runtime class and all three strings match
     * under Objects.equals. Records with the same id but different descriptions are therefore
     * unequal.
     */
    @Override
    public boolean equals(Object o){
        if (this == o) {
            return true;
        } else if (o == null || getClass() != o.getClass()) {
            return false;
        } else {
            AccessTokenInfo accessTokenInfo = (AccessTokenInfo)o;
            return Objects.equals(accessTokenId, accessTokenInfo.accessTokenId) &&
                    Objects.equals(principalName, accessTokenInfo.principalName) &&
                    Objects.equals(description, accessTokenInfo.description);
        }
    }

    /**
     * With all three fields null, Objects.hash gives ((31 + 0) * 31 + 0) * 31 + 0 = 29791.
     */
    @Override
    public int hashCode(){
      return Objects.hash(accessTokenId, principalName, description);
    }

    @Override
    public String toString(){
      // Prints all three fields in single quotes. A null field shows as 'null', and the output is
      // what a list page's toString embeds for each element.
      return "AccessTokenInfo{" +
      "accessTokenId='" + accessTokenId + "'" +      ", principalName='" + principalName + "'" +      ", description='" + description + "'" +
      "}";
    }

    /**
     * Starts with every field null. Setters overwrite and return this builder for chaining, and
     * each build() creates a new record.
     */
    public static class Builder {
        private String accessTokenId;
        private String principalName;
        private String description;

        private Builder() {
        }

        public Builder setAccessTokenId(String accessTokenId) {
            this.accessTokenId = accessTokenId;

            return this;
        }

        public Builder setPrincipalName(String principalName) {
            this.principalName = principalName;

            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;

            return this;
        }

        public AccessTokenInfo build() {
            return new AccessTokenInfo(accessTokenId, principalName, description);
        }

    }
}
