package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.List;
import java.util.Objects;

/**
 * Represents a response containing a list of object group item details.
 */
@JsonTypeName("ObjectGroupItemListResponse")
public class ObjectGroupItemListResponse {
    /**
     * The list is stored exactly as passed, without a copy. Later changes to the caller's list
     * show through getItems, equals and hashCode.
     */
    private final List<ObjectGroupItemInfo> items;
    private final String nextPageToken;

    /**
     * @param items Specify the list of object group item details
     * @param nextPageToken Specify the token of the next page of results
     */
    @JsonCreator
    public ObjectGroupItemListResponse(@JsonProperty("items") List<ObjectGroupItemInfo> items,
                                       @JsonProperty("next-page-token") String nextPageToken) {
        // Bound from the "items" and "next-page-token" keys. Each element of "items" is read as an
        // ObjectGroupItemInfo through its own @JsonCreator.
        this.items = items;
        this.nextPageToken = nextPageToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Get the list of object group item details
     *
     * @return items
     */
    @JsonProperty("items")
    public List<ObjectGroupItemInfo> getItems() {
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

        ObjectGroupItemListResponse objectGroupItemListResponse = (ObjectGroupItemListResponse) o;
        // List equality depends on element order and on each element's equals. The same items in a
        // different order are not equal. A null list equals only another null list.
        return Objects.equals(this.items, objectGroupItemListResponse.items) &&
                Objects.equals(this.nextPageToken, objectGroupItemListResponse.nextPageToken);
    }

    @Override
    public int hashCode() {
        // The list's hash covers every element. If the list is changed after the response is put
        // in a hash-based collection, the response cannot be found there again.
        return Objects.hash(items, nextPageToken);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        // The items are printed through List.toString, which uses each element's toString.
        sb.append("ObjectGroupItemListResponse").append("{")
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
        private List<ObjectGroupItemInfo> items;
        private String nextPageToken;

        private Builder() {
        }

        /**
         * @param items Specify the list of object group item details
         */
        public Builder setItems(List<ObjectGroupItemInfo> items) {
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

        public ObjectGroupItemListResponse build() {
            // The list set on the builder is handed over by reference. An unset list or token
            // stays null.
            return new ObjectGroupItemListResponse(items, nextPageToken);
        }
    }
}
