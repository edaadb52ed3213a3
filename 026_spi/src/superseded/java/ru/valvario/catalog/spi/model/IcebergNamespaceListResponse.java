/*
 * One page of a namespace listing: a list of IcebergNamespaceInfo under the JSON key items and a
 * string under next-page-token. Jackson creates it through the annotated constructor and
 * serialises it through the annotated getters, and the Builder offers the same construction from
 * code. Equality and hashing cover both fields, and list comparison relies on
 * IcebergNamespaceInfo.equals for each element.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.List;
import java.util.Objects;

@JsonTypeName("IcebergNamespaceListResponse")
public class IcebergNamespaceListResponse {
    private final List<IcebergNamespaceInfo> items;
    /**
     * Stored and returned unchanged; nothing in this class treats null or an empty value
     * specially, so what ends a listing is decided by the code that reads it.
     */
    private final String nextPageToken;

    @JsonCreator
    public IcebergNamespaceListResponse(
            @JsonProperty("items") List<IcebergNamespaceInfo> items,
            @JsonProperty("next-page-token") String nextPageToken) {
        this.items = items;
        this.nextPageToken = nextPageToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @JsonProperty("items")
    public List<IcebergNamespaceInfo> getItems() {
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
        IcebergNamespaceListResponse icebergNamespaceListResponse = (IcebergNamespaceListResponse) o;
        // List.equals compares elements position by position, so the same namespaces in a
        // different order make two responses unequal.
        return Objects.equals(this.items, icebergNamespaceListResponse.items)
                && Objects.equals(this.nextPageToken, icebergNamespaceListResponse.nextPageToken);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.items, this.nextPageToken);
    }

    @Override
    public String toString() {
        return "IcebergNamespaceListResponse{" +
                "items='" + this.items + '\'' +
                ", nextPageToken='" + this.nextPageToken + '\'' +
                '}';
    }

    /**
     * Both fields default to null; a response built without setItems has a null items list, not an
     * empty one.
     */
    public static class Builder {
        private List<IcebergNamespaceInfo> items;
        private String nextPageToken;

        private Builder() {
        }

        public Builder setItems(List<IcebergNamespaceInfo> items) {
            this.items = items;
            return this;
        }

        public Builder setNextPageToken(String nextPageToken) {
            this.nextPageToken = nextPageToken;
            return this;
        }

        public IcebergNamespaceListResponse build() {
            return new IcebergNamespaceListResponse(this.items, this.nextPageToken);
        }
    }
}
