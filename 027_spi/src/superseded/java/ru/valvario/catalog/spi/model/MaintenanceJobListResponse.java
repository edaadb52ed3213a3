/*
 * Carries one page of maintenance job entries plus a cursor for the next page, in a form Jackson
 * reads and writes under the keys "items" and "next-page-token". Reading goes through the
 * annotated constructor and writing through the annotated getters. The nested Builder assembles
 * the same two values in code.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.List;
import java.util.Objects;

/**
 * Jackson-friendly model object for describing a list of maintenance jobs
 */
@JsonTypeName("MaintenanceJobListResponse")
public class MaintenanceJobListResponse {

    /**
     * Held as the reference passed in, not copied, so the response shares the list with whoever
     * supplied it. By Jackson's default it is null when the JSON has no "items" key.
     */
    private final List<MaintenanceJobInfo> items;

    private final String nextPageToken;

    /**
     * Jackson-friendly creator method, to be used for deserialization
     *
     * @param items          list of maintenance jobs
     * @param nextPageToken  next page cursor
     */
    @JsonCreator
    public MaintenanceJobListResponse(
            @JsonProperty("items") List<MaintenanceJobInfo> items,
            @JsonProperty("next-page-token") String nextPageToken
    ) {
        this.items = items;
        this.nextPageToken = nextPageToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Uses the same key as the constructor parameter, so a serialized response reads back into an
     * equal one.
     */
    @JsonProperty("items")
    public List<MaintenanceJobInfo> getItems() {
        return items;
    }

    @JsonProperty("next-page-token")
    public String getNextPageToken() {
        return nextPageToken;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing exact classes rather than using instanceof means a subclass instance never
        // equals this class.
        if (o == null || getClass() != o.getClass()) return false;
        MaintenanceJobListResponse maintenanceJobListResponse = (MaintenanceJobListResponse) o;
        return Objects.equals(items, maintenanceJobListResponse.items) &&
                Objects.equals(nextPageToken, maintenanceJobListResponse.nextPageToken);
    }

    @Override
    public int hashCode() {
        // Null fields hash as zero, so a response with both fields null hashes to 31 * (31 * 1 +
        // 0) + 0 = 961.
        return Objects.hash(items, nextPageToken);
    }

    @Override
    public String toString() {
        return "MaintenanceJobListResponse{" +
                "items='" + items + '\'' +
                ", nextPageToken='" + nextPageToken + '\'' +
                '}';
    }

    /**
     * Builder for {@link MaintenanceJobListResponse}
     */
    public static class Builder {
        private List<MaintenanceJobInfo> items;
        private String nextPageToken;

        private Builder() {}

        public Builder setItems(List<MaintenanceJobInfo> items) {
            this.items = items;
            return this;
        }

        public Builder setNextPageToken(String nextPageToken) {
            this.nextPageToken = nextPageToken;
            return this;
        }

        /**
         * Passes on whatever was set, nulls included. Repeated calls give separate responses that
         * share the same list reference.
         */
        public MaintenanceJobListResponse build() {
            return new MaintenanceJobListResponse(items, nextPageToken);
        }
    }
}
