/*
 * One page of a principal listing: a list of PrincipalInfo under items and a string under
 * next-page-token. Jackson reads it through the annotated constructor and writes it through the
 * getters, and the Builder offers the same construction from code. Equality and hashing cover both
 * fields and use PrincipalInfo.equals for each list element.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.List;
import java.util.Objects;

@JsonTypeName("PrincipalListResponse")
public class PrincipalListResponse {
    private final List<PrincipalInfo> items;
    /**
     * Stored and returned as given; this class attaches no meaning to null or to an empty string.
     */
    private final String nextPageToken;

    @JsonCreator
    public PrincipalListResponse(
            @JsonProperty("items") List<PrincipalInfo> items,
            @JsonProperty("next-page-token") String nextPageToken) {
        this.items = items;
        this.nextPageToken = nextPageToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @JsonProperty("items")
    public List<PrincipalInfo> getItems() {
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
        PrincipalListResponse principalListResponse = (PrincipalListResponse) o;
        // Order-sensitive list comparison: the same principals in another order make the responses
        // unequal, even though each principal's role set ignores order.
        return Objects.equals(this.items, principalListResponse.items)
                && Objects.equals(this.nextPageToken, principalListResponse.nextPageToken);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.items, this.nextPageToken);
    }

    @Override
    public String toString() {
        return "PrincipalListResponse{" +
                "items='" + this.items + '\'' +
                ", nextPageToken='" + this.nextPageToken + '\'' +
                '}';
    }

    /**
     * Fields never set remain null; build() may be called more than once and each call returns a
     * new response sharing the same list reference.
     */
    public static class Builder {
        private List<PrincipalInfo> items;
        private String nextPageToken;

        private Builder() {
        }

        public Builder setItems(List<PrincipalInfo> items) {
            this.items = items;
            return this;
        }

        public Builder setNextPageToken(String nextPageToken) {
            this.nextPageToken = nextPageToken;
            return this;
        }

        public PrincipalListResponse build() {
            return new PrincipalListResponse(this.items, this.nextPageToken);
        }
    }
}
