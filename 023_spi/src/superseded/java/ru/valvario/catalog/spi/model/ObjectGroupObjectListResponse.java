package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.List;
import java.util.Objects;

/**
 * Represents a response containing a list of object group object details.
 */
@JsonTypeName("ObjectGroupObjectListResponse")
public class ObjectGroupObjectListResponse {
    /**
     * The list is stored as passed, without copying. Changes the caller makes later are seen
     * through getItems, equals and hashCode.
     */
    private final List<ObjectGroupObjectInfo> items;
    private final String nextPageToken;

    /**
     * @param items Specify the list of object group object details
     * @param nextPageToken Specify the token of the next page of results
     */
    @JsonCreator
    public ObjectGroupObjectListResponse(@JsonProperty("items") List<ObjectGroupObjectInfo> items,
                                         @JsonProperty("next-page-token") String nextPageToken) {
        // Jackson builds each "items" element as an ObjectGroupObjectInfo. "next-page-token" is
        // kept as an opaque string.
        this.items = items;
        this.nextPageToken = nextPageToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Get the list of object group object details
     *
     * @return items
     */
    @JsonProperty("items")
    public List<ObjectGroupObjectInfo> getItems() {
        return this.items;
    }

    /**
     * Get the token of the next page of results
     *
     * @return nextPageToken
     */
    @JsonProperty("next-page-token")
    public String getNextPageToken() {
        return this.nextPageToken;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ObjectGroupObjectListResponse objectGroupObjectListResponse = (ObjectGroupObjectListResponse) o;
        // Equality requires the same elements in the same order, each compared by
        // ObjectGroupObjectInfo.equals. A null list equals only another null list.
        return Objects.equals(this.items, objectGroupObjectListResponse.items) &&
                Objects.equals(this.nextPageToken, objectGroupObjectListResponse.nextPageToken);
    }

    @Override
    public int hashCode() {
        // The hash covers every list element. If the list is mutated while the response sits in a
        // hash-based collection, the response can no longer be found there.
        return Objects.hash(items, nextPageToken);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        // The items are printed through List.toString, which calls each element's toString.
        sb.append("ObjectGroupObjectListResponse").append("{")
                .append("items='")
                .append(items)
                .append('\'')
                .append(", nextPageToken='")
                .append(nextPageToken)
                .append('\'')
                .append('}');
        return sb.toString();
    }

    public static class Builder {
        private List<ObjectGroupObjectInfo> items;
        private String nextPageToken;

        private Builder() {
        }

        /**
         * @param items Specify the list of object group object details
         */
        public Builder setItems(List<ObjectGroupObjectInfo> items) {
            this.items = items;
            return this;
        }

        /**
         * @param nextPageToken Specify the token of the next page of results
         */
        public Builder setNextPageToken(String nextPageToken) {
            this.nextPageToken = nextPageToken;
            return this;
        }

        public ObjectGroupObjectListResponse build() {
            // The builder's list reference is handed over as is. An unset list or token remains
            // null.
            return new ObjectGroupObjectListResponse(items, nextPageToken);
        }
    }
}
