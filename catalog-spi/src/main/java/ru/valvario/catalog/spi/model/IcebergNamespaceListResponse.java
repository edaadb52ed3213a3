/*
 * Holds one page of Iceberg namespace entries along with tokens for the following and preceding
 * pages. Jackson reads and writes these as items, next-page-token and prev-page-token. JSON input
 * enters through the annotated constructor, while code uses the Builder, which forwards its three
 * values to that constructor. The same three fields decide equality, the hash and the printed
 * form.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.List;
import java.util.Objects;

@JsonTypeName("IcebergNamespaceListResponse")
public class IcebergNamespaceListResponse {

    /**
     * The reference passed in is kept as is, so the caller's list and this field are the same
     * object.
     */
    private final List<IcebergNamespaceInfo> items;

    /**
     * Both tokens accept null, and nothing here checks them.
     */
    private final String nextPageToken;

    private final String prevPageToken;

    /**
     * The parameter names match the getter names, so serializing and then deserializing gives an
     * equal object.
     */
    @JsonCreator
    public IcebergNamespaceListResponse(
            @JsonProperty("items") List<IcebergNamespaceInfo> items,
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
    public List<IcebergNamespaceInfo> getItems() {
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
        if (this == o) {
            return true;
        }
        // The check requires the exact same class, so a subclass never compares equal even when
        // its fields match.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        IcebergNamespaceListResponse icebergNamespaceListResponse = (IcebergNamespaceListResponse) o;
        // Nulls on both sides compare equal, and hashCode uses the same fields, so equal objects
        // hash alike.
        return Objects.equals(items, icebergNamespaceListResponse.items) &&
               Objects.equals(nextPageToken, icebergNamespaceListResponse.nextPageToken) &&
               Objects.equals(prevPageToken, icebergNamespaceListResponse.prevPageToken);
    }

    @Override
    public int hashCode() {
        return Objects.hash(items, nextPageToken, prevPageToken);
    }

    @Override
    public String toString() {
        // A null field prints as null inside the quotes, and items prints through the list's
        // toString.
        return "IcebergNamespaceListResponse{" +
               "items='" + items + '\'' +
               ", nextPageToken='" + nextPageToken + '\'' +
               ", prevPageToken='" + prevPageToken + '\'' +
               '}';
    }

    /**
     * All three fields begin as null. The setters return this builder so calls can be chained.
     */
    public static class Builder {

        private List<IcebergNamespaceInfo> items;

        private String nextPageToken;

        private String prevPageToken;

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

        public Builder setPrevPageToken(String prevPageToken) {
            this.prevPageToken = prevPageToken;
            return this;
        }

        /**
         * Each call produces a new response, and the responses share whatever list reference the
         * builder holds at that moment.
         */
        public IcebergNamespaceListResponse build() {
            return new IcebergNamespaceListResponse(items, nextPageToken, prevPageToken);
        }
    }
}
