/*
 * Wraps one page of EventListenerInfo entries together with two page tokens. Jackson maps the JSON
 * keys items, next-page-token and prev-page-token onto the constructor and writes them back out
 * through the getters. Java code builds a page with newBuilder(), the setters and build().
 * Equality is by content and passes through the list to EventListenerInfo.equals for each element.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.List;
import java.util.Objects;

/**
 * Список Event Listeners.
 */
@JsonTypeName("EventListenerListResponse")
public class EventListenerListResponse {
    /**
     * The list is stored as passed, not copied, and may be null; its element order is kept exactly
     * as given.
     */
    private final List<EventListenerInfo> items;
    /**
     * Both tokens are plain strings that this class never parses, and either may be null.
     */
    private final String nextPageToken;
    private final String prevPageToken;

    @JsonCreator
    public EventListenerListResponse(
            @JsonProperty("items") List<EventListenerInfo> items,
            @JsonProperty("next-page-token") String nextPageToken,
            @JsonProperty("prev-page-token") String prevPageToken
    ) {
        this.items = items;
        this.nextPageToken = nextPageToken;
        this.prevPageToken = prevPageToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @JsonProperty("items")
    public List<EventListenerInfo> getItems() {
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
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || getClass() != object.getClass()) {
            return false;
        }
        EventListenerListResponse that = (EventListenerListResponse) object;
        // List equality checks elements pairwise in order, so the same listeners in a different
        // order make two responses unequal.
        return Objects.equals(this.items, that.items) && Objects.equals(this.nextPageToken, that.nextPageToken) && Objects.equals(this.prevPageToken, that.prevPageToken);
    }

    @Override
    public int hashCode() {
        return Objects.hash(items, nextPageToken, prevPageToken);
    }

    @Override
    public String toString() {
        return "EventListenerListResponse{" + "items='" + items + "', nextPageToken='" + nextPageToken + "', prevPageToken='" + prevPageToken + "'}";
    }

    /**
     * Each build() creates a new response from the current values; fields never set stay null, and
     * every response built shares the same list reference.
     */
    public static class Builder {
        private List<EventListenerInfo> items;
        private String nextPageToken;
        private String prevPageToken;

        private Builder() {
        }

        public Builder setItems(List<EventListenerInfo> items) {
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

        public EventListenerListResponse build() {
            return new EventListenerListResponse(items, nextPageToken, prevPageToken);
        }
    }
}
