/*
 * Holds one page of principal entries plus the next and previous page tokens as an immutable
 * value. Jackson reads it through the annotated constructor and writes it through the annotated
 * getters, all under the keys "items", "next-page-token" and "prev-page-token". Code outside JSON
 * handling builds one with newBuilder, the setters and build, which end in the same constructor.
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
    private final String nextPageToken;
    private final String prevPageToken;

    /**
     * No argument is checked. Under Jackson's default settings any missing key arrives as null,
     * and a null items list does not equal an empty one.
     */
    @JsonCreator
    public PrincipalListResponse(
        @JsonProperty("items") List<PrincipalInfo> items,
        @JsonProperty("next-page-token") String nextPageToken,
        @JsonProperty("prev-page-token") String prevPageToken) {
        // The list is stored by reference, so later changes to it show through getItems and
        // equals.
        this.items = items;
        this.nextPageToken = nextPageToken;
        this.prevPageToken = prevPageToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @JsonProperty("items")
    public List<PrincipalInfo> getItems() {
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
        if (o == null || getClass() != o.getClass()) return false;
        PrincipalListResponse principalListResponse = (PrincipalListResponse) o;
        return Objects.equals(this.items, principalListResponse.items)
            && Objects.equals(this.nextPageToken, principalListResponse.nextPageToken)
            && Objects.equals(this.prevPageToken, principalListResponse.prevPageToken);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal responses hash alike.
        return Objects.hash(items, nextPageToken, prevPageToken);
    }

    @Override
    public String toString() {
        return "PrincipalListResponse{"
            +
                "items='" + items + "', "
            + "nextPageToken='" + nextPageToken + "', "
            + "prevPageToken='" + prevPageToken + "'"
            + "}";
    }

    public static class Builder {

        private List<PrincipalInfo> items;
        private String nextPageToken;
        private String prevPageToken;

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

        public Builder setPrevPageToken(String prevPageToken) {
            this.prevPageToken = prevPageToken;
            return this;
        }

        /**
         * Unset fields remain null; calling build twice gives two equal but separate objects.
         */
        public PrincipalListResponse build() {
            return new PrincipalListResponse(
                items,
                nextPageToken,
                prevPageToken);
        }
    }
}
