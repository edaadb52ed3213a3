/*
 * Holds one page of catalog descriptions (IcebergCatalogInfo) plus a token for fetching the next
 * page, serialized by Jackson under the keys items and next-page-token. It has the same shape as
 * FileSystemListResponse but a different element type, and an instance comes from either the
 * annotated constructor or the Builder.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.List;
import java.util.Objects;

@JsonTypeName("IcebergCatalogListResponse")
public class IcebergCatalogListResponse {

    private final List<IcebergCatalogInfo> items;
    private final String nextPageToken;

    /**
     * Jackson passes null for any key missing from the input. The list reference is stored as is,
     * so the caller's later changes to it remain visible.
     */
    @JsonCreator
    public IcebergCatalogListResponse(
            @JsonProperty("items") List<IcebergCatalogInfo> items,
            @JsonProperty("next-page-token") String nextPageToken) {
        this.items = items;
        this.nextPageToken = nextPageToken;
    }

    public static Builder newBuilder () {
        return new Builder();
    }

    @JsonProperty("items")
    public List<IcebergCatalogInfo> getItems() {
        return items;
    }

    @JsonProperty("next-page-token")
    public String getNextPageToken() {
        return nextPageToken;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Because of the getClass check, a FileSystemListResponse with the same list and token is
        // still not equal to this object.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        IcebergCatalogListResponse icebergCatalogListResponse = (IcebergCatalogListResponse) o;
        return Objects.equals(items, icebergCatalogListResponse.items) &&
            Objects.equals(nextPageToken, icebergCatalogListResponse.nextPageToken);
    }

    @Override
    public int hashCode() {
        // This hashes the same two fields that equals compares. A null list and a null token
        // together still give a valid hash.
        return Objects.hash(items, nextPageToken);
    }

    @Override
    public String toString() {
        // For example, one item and token "t" print as
        // IcebergCatalogListResponse{items='[IcebergCatalogInfo{...}]', nextPageToken='t'}, with
        // the element text coming from IcebergCatalogInfo.toString.
        return "IcebergCatalogListResponse{" +
            "items='" + items + '\'' +
            ", nextPageToken='" + nextPageToken + '\'' +
            '}';
    }

    /**
     * Each setter overwrites its field and returns the builder so calls chain. Anything not set is
     * passed to the constructor as null.
     */
    public static class Builder {

        private List<IcebergCatalogInfo> items;
        private String nextPageToken;

        private Builder() {
        }

        public Builder setItems(List<IcebergCatalogInfo> items) {
            this.items = items;
            return this;
        }

        public Builder setNextPageToken(String nextPageToken) {
            this.nextPageToken = nextPageToken;
            return this;
        }

        public IcebergCatalogListResponse build() {
            return new IcebergCatalogListResponse(items, nextPageToken);
        }

    }

}
