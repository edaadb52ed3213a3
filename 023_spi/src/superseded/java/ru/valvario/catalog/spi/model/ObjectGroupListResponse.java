package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.List;
import java.util.Objects;

/**
 * Represents a response containing a list of object group details.
 */
@JsonTypeName("ObjectGroupListResponse")
public class ObjectGroupListResponse {
    /**
     * The list is kept by reference, so changes the caller makes afterwards are visible through
     * this response.
     */
    private final List<ObjectGroupInfo> items;
    private final String nextPageToken;

    /**
     * @param items Specify the list of object group details
     * @param nextPageToken Specify the token of the next page of results
     */
    @JsonCreator
    public ObjectGroupListResponse(@JsonProperty("items") List<ObjectGroupInfo> items,
                                   @JsonProperty("next-page-token") String nextPageToken) {
        // Jackson reads "items" as a list of ObjectGroupInfo and "next-page-token" as a plain
        // string. Either may be absent, which leaves it null.
        this.items = items;
        this.nextPageToken = nextPageToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Get the list of object group details
     *
     * @return items
     */
    @JsonProperty("items")
    public List<ObjectGroupInfo> getItems() {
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

        ObjectGroupListResponse objectGroupListResponse = (ObjectGroupListResponse) o;
        // Equality is order-sensitive and relies on ObjectGroupInfo.equals for each element. A
        // null list equals only another null list.
        return Objects.equals(this.items, objectGroupListResponse.items) &&
                Objects.equals(this.nextPageToken, objectGroupListResponse.nextPageToken);
    }

    @Override
    public int hashCode() {
        // The list's hash depends on all elements, so mutating the list changes this response's
        // hash.
        return Objects.hash(items, nextPageToken);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        // The list is printed with its elements' toString output, which includes owners and
        // descriptions.
        sb.append("ObjectGroupListResponse").append("{")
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
        private List<ObjectGroupInfo> items;
        private String nextPageToken;

        private Builder() {
        }

        /**
         * @param items Specify the list of object group details
         */
        public Builder setItems(List<ObjectGroupInfo> items) {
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

        public ObjectGroupListResponse build() {
            // The builder passes its list reference straight through. Unset values become null.
            return new ObjectGroupListResponse(items, nextPageToken);
        }
    }
}
