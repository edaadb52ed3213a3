/*
 * Carries one page of SecurityProviderInfo entries plus a next-page token, as an immutable JSON
 * value with keys "items" and "next-page-token". Both fields may be null, and nothing here
 * interprets the token. The Builder and Jackson both end in the same constructor.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.List;
import java.util.Objects;

/**
 * Ответ со списком механизмов разрешений
 */
@JsonTypeName("SecurityProviderListResponse")
public class SecurityProviderListResponse {
    /**
     * Compared with List.equals, so the same entries in another order make an unequal response.
     * Element equality comes from SecurityProviderInfo.equals.
     */
    private final List<SecurityProviderInfo> items;
    private final String nextPageToken;

    /**
     * Stores the list reference as given, so later changes to that list show through getItems and
     * equals.
     */
    @JsonCreator
    public SecurityProviderListResponse(@JsonProperty("items") List<SecurityProviderInfo> items,
                                        @JsonProperty("next-page-token") String nextPageToken) {
        this.items = items;
        this.nextPageToken = nextPageToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @JsonProperty("items")
    public List<SecurityProviderInfo> getItems() {
        return this.items;
    }

    @JsonProperty("next-page-token")
    public String getNextPageToken() {
        return this.nextPageToken;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SecurityProviderListResponse securityProviderListResponse = (SecurityProviderListResponse) o;
        return Objects.equals(this.items, securityProviderListResponse.items) &&
               Objects.equals(this.nextPageToken, securityProviderListResponse.nextPageToken);
    }

    @Override
    public int hashCode() {
        // Combines the list's hash, which depends on element order, with the token's hash.
        return Objects.hash(items, nextPageToken);
    }

    @Override
    public String toString() {
        // items is printed by the list's toString, which calls SecurityProviderInfo.toString on
        // each entry.
        return "SecurityProviderListResponse{" +
               "items='" + this.items + '\'' +
               ", nextPageToken='" + this.nextPageToken + '\'' +
               '}';
    }

    /**
     * Fields never set stay null, so an empty page built without setItems carries a null list
     * rather than an empty one.
     */
    public static class Builder {
        private List<SecurityProviderInfo> items;
        private String nextPageToken;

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

        public SecurityProviderListResponse build() {
            return new SecurityProviderListResponse(items, nextPageToken);
        }
    }
}
