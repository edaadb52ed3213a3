/*
 * One page of an object listing: a list of IcebergObjectInfo under items plus a string under
 * next-page-token. Jackson deserialises it through the annotated constructor and serialises it
 * through the getters, and the Builder gives code the same two-field construction. Equality and
 * hashing cover both fields and defer to IcebergObjectInfo.equals for each listed element.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.List;
import java.util.Objects;

@JsonTypeName("IcebergObjectListResponse")
public class IcebergObjectListResponse {
    private final List<IcebergObjectInfo> items;
    /**
     * Passed through unchanged; this class never reads the value, so nothing here separates null,
     * empty and non-empty tokens.
     */
    private final String nextPageToken;

    @JsonCreator
    public IcebergObjectListResponse(
            @JsonProperty("items") List<IcebergObjectInfo> items,
            @JsonProperty("next-page-token") String nextPageToken) {
        this.items = items;
        this.nextPageToken = nextPageToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @JsonProperty("items")
    public List<IcebergObjectInfo> getItems() {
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
        IcebergObjectListResponse icebergObjectListResponse = (IcebergObjectListResponse) o;
        // List equality depends on order and length: the same objects listed in a different order,
        // or one extra duplicate, make the responses unequal.
        return Objects.equals(this.items, icebergObjectListResponse.items)
                && Objects.equals(this.nextPageToken, icebergObjectListResponse.nextPageToken);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.items, this.nextPageToken);
    }

    @Override
    public String toString() {
        return "IcebergObjectListResponse{" +
                "items='" + this.items + '\'' +
                ", nextPageToken='" + this.nextPageToken + '\'' +
                '}';
    }

    /**
     * Unset fields stay null, so build() without setItems yields a null list, not an empty one.
     */
    public static class Builder {
        private List<IcebergObjectInfo> items;
        private String nextPageToken;

        private Builder() {
        }

        public Builder setItems(List<IcebergObjectInfo> items) {
            this.items = items;
            return this;
        }

        public Builder setNextPageToken(String nextPageToken) {
            this.nextPageToken = nextPageToken;
            return this;
        }

        public IcebergObjectListResponse build() {
            return new IcebergObjectListResponse(this.items, this.nextPageToken);
        }
    }
}
