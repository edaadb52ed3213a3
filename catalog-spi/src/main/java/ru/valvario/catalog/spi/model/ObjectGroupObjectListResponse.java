/*
 * Carries one page of object-group object entries with two opaque paging tokens, as an immutable
 * value that Jackson reads and writes under the keys "items", "next-page-token" and
 * "prev-page-token". The annotated constructor and getters use the same keys, so a serialized
 * response reads back equal. The Builder offers a second way to make one and calls the same
 * constructor.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.List;
import java.util.Objects;

@JsonTypeName("ObjectGroupObjectListResponse")
public class ObjectGroupObjectListResponse {

    private final List<ObjectGroupObjectInfo> items;
    /**
     * The tokens are passed through as given; nothing here parses or checks them, and either may
     * be null.
     */
    private final String nextPageToken;
    private final String prevPageToken;

    /**
     * With Jackson's default settings a missing key gives null here. No argument is validated, so
     * a response with an empty items list and one with no items list are different values under
     * equals.
     */
    @JsonCreator
    public ObjectGroupObjectListResponse(
        @JsonProperty("items") List<ObjectGroupObjectInfo> items,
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
    public List<ObjectGroupObjectInfo> getItems() {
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
        // Because this compares getClass, a subclass instance never compares equal.
        if (o == null || getClass() != o.getClass()) return false;
        ObjectGroupObjectListResponse objectGroupObjectListResponse = (ObjectGroupObjectListResponse) o;
        return Objects.equals(this.items, objectGroupObjectListResponse.items)
            && Objects.equals(this.nextPageToken, objectGroupObjectListResponse.nextPageToken)
            && Objects.equals(this.prevPageToken, objectGroupObjectListResponse.prevPageToken);
    }

    @Override
    public int hashCode() {
        return Objects.hash(items, nextPageToken, prevPageToken);
    }

    @Override
    public String toString() {
        // Every value is quoted, so a null token prints as nextPageToken='null', and items prints
        // through the list's own toString.
        return "ObjectGroupObjectListResponse{"
            +
                "items='" + items + "', "
            + "nextPageToken='" + nextPageToken + "', "
            + "prevPageToken='" + prevPageToken + "'"
            + "}";
    }

    public static class Builder {

        private List<ObjectGroupObjectInfo> items;
        private String nextPageToken;
        private String prevPageToken;

        private Builder() {
        }

        public Builder setItems(List<ObjectGroupObjectInfo> items) {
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
         * Unset fields stay null; each call builds a new response from the builder's current
         * values.
         */
        public ObjectGroupObjectListResponse build() {
            return new ObjectGroupObjectListResponse(
                items,
                nextPageToken,
                prevPageToken);
        }
    }
}
