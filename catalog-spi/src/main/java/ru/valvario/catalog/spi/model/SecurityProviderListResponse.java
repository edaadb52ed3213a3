/*
 * Carries a page of security provider entries and two paging tokens as an immutable value that
 * Jackson serializes under "items", "next-page-token" and "prev-page-token". The constructor and
 * getters share these keys, so a written response reads back equal. The Builder collects the same
 * three values and passes them to that constructor.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.List;
import java.util.Objects;

@JsonTypeName("SecurityProviderListResponse")
public class SecurityProviderListResponse {

    private final List<SecurityProviderInfo> items;
    /**
     * The tokens are opaque strings here: nothing reads their contents, and either may be null.
     */
    private final String nextPageToken;
    private final String prevPageToken;

    /**
     * Jackson calls this during deserialization. With default settings an absent key becomes null,
     * and no value is validated.
     */
    @JsonCreator
    public SecurityProviderListResponse(
        @JsonProperty("items") List<SecurityProviderInfo> items,
        @JsonProperty("next-page-token") String nextPageToken,
        @JsonProperty("prev-page-token") String prevPageToken) {
        this.items = items;
        this.nextPageToken = nextPageToken;
        this.prevPageToken = prevPageToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @JsonProperty("items")
    public List<SecurityProviderInfo> getItems() {
        return items;
    }

    @JsonProperty("next-page-token")
    public String getNextPageToken() {
        return nextPageToken;
    }

    @JsonProperty("prev-page-token")
    public String getPrevPageToken() {
        return prevPageToken;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass comparison keeps subclass instances from ever equalling this class.
        if (o == null || getClass() != o.getClass()) return false;
        SecurityProviderListResponse securityProviderListResponse = (SecurityProviderListResponse) o;
        return Objects.equals(this.items, securityProviderListResponse.items)
            && Objects.equals(this.nextPageToken, securityProviderListResponse.nextPageToken)
            && Objects.equals(this.prevPageToken, securityProviderListResponse.prevPageToken);
    }

    @Override
    public int hashCode() {
        return Objects.hash(items, nextPageToken, prevPageToken);
    }

    @Override
    public String toString() {
        // Each value is put in single quotes, so a missing token prints as prevPageToken='null'
        // rather than being left out.
        return "SecurityProviderListResponse{"
            +
                "items='" + items + "', "
            + "nextPageToken='" + nextPageToken + "', "
            + "prevPageToken='" + prevPageToken + "'"
            + "}";
    }

    public static class Builder {

        private List<SecurityProviderInfo> items;
        private String nextPageToken;
        private String prevPageToken;

        private Builder() {
        }

        public Builder setItems(List<SecurityProviderInfo> items) {
            this.items = items;
            return this;
        }

        public Builder setNextPageToken(String nextPageToken) {
            this.nextPageToken = nextPageToken;
            return this;
        }

        public Builder setPrevPageToken(String prevPageToken) {
            this.prevPageToken = prevPageToken;
            return this;
        }

        /**
         * Any setter that was not called leaves its field null in the built response.
         */
        public SecurityProviderListResponse build() {
            return new SecurityProviderListResponse(
                items,
                nextPageToken,
                prevPageToken);
        }
    }
}
