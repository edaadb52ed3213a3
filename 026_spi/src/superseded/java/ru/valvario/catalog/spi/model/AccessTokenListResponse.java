/*
 * One page of access token entries plus a next-page token, mapped to the JSON keys "items" and
 * "next-page-token". The list reference is stored exactly as it was passed in, with no copy. So
 * changes made through the caller's list, or through getItems(), show up in this object and in its
 * equals and hashCode. The nested Builder passes the same reference through unchanged.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.List;
import java.util.Objects;

@JsonTypeName("AccessTokenListResponse")
public class AccessTokenListResponse {
    private final List<AccessTokenInfo> items;
    private final String nextPageToken;

    /**
     * Jackson fills items by deserialising each array element as an AccessTokenInfo. With default
     * settings, a missing key leaves either value null.
     */
    @JsonCreator
    public AccessTokenListResponse(
            @JsonProperty("items") List<AccessTokenInfo> items,
            @JsonProperty("next-page-token") String nextPageToken) {
        this.items = items;
        this.nextPageToken = nextPageToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @JsonProperty("items")
    public List<AccessTokenInfo> getItems() {
        return this.items;
    }

    @JsonProperty("next-page-token")
    public String getNextPageToken() {
        return this.nextPageToken;
    }


    @Override
    public boolean equals(Object o){
        if (this == o) {
            return true;
        } else if (o == null || getClass() != o.getClass()) {
            return false;
        } else {
            AccessTokenListResponse accessTokenListResponse = (AccessTokenListResponse)o;
            // List.equals compares element by element in order, using AccessTokenInfo.equals. The
            // same tokens in a different order therefore do not match.
            return Objects.equals(items, accessTokenListResponse.items) &&
                    Objects.equals(nextPageToken, accessTokenListResponse.nextPageToken);
        }
    }

    @Override
    public int hashCode(){
      // Objects.hash uses List.hashCode, which depends on element order in the same way equals
      // does.
      return Objects.hash(items, nextPageToken);
    }

    @Override
    public String toString(){
      // The list prints through its own toString inside quotes, for example
      // items='[AccessTokenInfo{...}]', or items='null' when absent.
      return "AccessTokenListResponse{" +
      "items='" + items + "'" +      ", nextPageToken='" + nextPageToken + "'" +
      "}";
    }

    /**
     * Holds the list reference until build(). Later calls to setItems replace the reference rather
     * than merging lists.
     */
    public static class Builder {
        private List<AccessTokenInfo> items;
        private String nextPageToken;

        private Builder() {
        }

        public Builder setItems(List<AccessTokenInfo> items) {
            this.items = items;

            return this;
        }

        public Builder setNextPageToken(String nextPageToken) {
            this.nextPageToken = nextPageToken;

            return this;
        }

        public AccessTokenListResponse build() {
            return new AccessTokenListResponse(items, nextPageToken);
        }

    }
}
