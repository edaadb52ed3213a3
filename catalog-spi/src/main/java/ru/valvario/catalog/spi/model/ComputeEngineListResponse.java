/*
 * Holds one page of compute engine entries together with the next-page and previous-page tokens,
 * mapped by Jackson to items, next-page-token and prev-page-token. Deserialization goes through
 * the annotated constructor, and code goes through the Builder, which forwards all three values to
 * that constructor. equals, hashCode and toString all rely on the same three fields.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.List;
import java.util.Objects;

@JsonTypeName("ComputeEngineListResponse")
public class ComputeEngineListResponse {

    /**
     * The list reference is stored as given, so the response does not own a separate copy.
     */
    private final List<ComputeEngineInfo> items;

    /**
     * Either token may be null, and no check is made here.
     */
    private final String nextPageToken;

    private final String prevPageToken;

    /**
     * The parameter names match the getter property names, so a round trip through JSON gives back
     * an equal object.
     */
    @JsonCreator
    public ComputeEngineListResponse(
            @JsonProperty("items") List<ComputeEngineInfo> items,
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
    public List<ComputeEngineInfo> getItems() {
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
        // The exact class must match, so a subclass with equal fields still compares unequal.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ComputeEngineListResponse computeEngineListResponse = (ComputeEngineListResponse) o;
        // Null fields compare equal to null, and hashCode hashes the same fields, so the two stay
        // consistent.
        return Objects.equals(items, computeEngineListResponse.items) &&
               Objects.equals(nextPageToken, computeEngineListResponse.nextPageToken) &&
               Objects.equals(prevPageToken, computeEngineListResponse.prevPageToken);
    }

    @Override
    public int hashCode() {
        return Objects.hash(items, nextPageToken, prevPageToken);
    }

    @Override
    public String toString() {
        // A null field appears as null inside the quotes, and the list is rendered by its own
        // toString.
        return "ComputeEngineListResponse{" +
               "items='" + items + '\'' +
               ", nextPageToken='" + nextPageToken + '\'' +
               ", prevPageToken='" + prevPageToken + '\'' +
               '}';
    }

    /**
     * Every field starts as null, and each setter returns the builder itself so calls can be
     * chained.
     */
    public static class Builder {

        private List<ComputeEngineInfo> items;

        private String nextPageToken;

        private String prevPageToken;

        private Builder() {
        }

        public Builder setItems(List<ComputeEngineInfo> items) {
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
         * Each call builds a fresh response, and repeated builds share one items list.
         */
        public ComputeEngineListResponse build() {
            return new ComputeEngineListResponse(items, nextPageToken, prevPageToken);
        }
    }
}
