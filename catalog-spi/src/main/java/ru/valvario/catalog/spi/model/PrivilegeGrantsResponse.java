/*
 * Immutable JSON model wrapping a list of PrivilegeGrantInfo under "items"; Jackson reads it
 * through the annotated constructor and the Builder builds it in code.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.List;
import java.util.Objects;

/**
 * List of privilege grants. The list is stored by reference, not copied.
 */
@JsonTypeName("PrivilegeGrantsResponse")
public class PrivilegeGrantsResponse {
    /**
     * Null when the JSON lacks "items" or the builder never sets it; getItems then returns null
     * rather than an empty list.
     */
    private final List<PrivilegeGrantInfo> items;

    @JsonCreator
    public PrivilegeGrantsResponse(@JsonProperty("items") List<PrivilegeGrantInfo> items) {
        this.items = items;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @JsonProperty("items")
    public List<PrivilegeGrantInfo> getItems() {
        return items;
    }

    /**
     * List equality is ordered, so two responses with the same grants in a different order are not
     * equal.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final PrivilegeGrantsResponse privilegeGrantsResponse = (PrivilegeGrantsResponse) o;
        return Objects.equals(items, privilegeGrantsResponse.items);
    }

    @Override
    public int hashCode() {
        return Objects.hash(items);
    }

    @Override
    public String toString() {
        return "PrivilegeGrantsResponse{" +
            "items='" + items + '\'' +
            '}';
    }

    /**
     * build hands over the same list reference each time, so responses built from one builder
     * share it.
     */
    public static class Builder {
        private List<PrivilegeGrantInfo> items;

        private Builder() {
        }

        public Builder setItems(final List<PrivilegeGrantInfo> items) {
            this.items = items;
            return this;
        }

        public PrivilegeGrantsResponse build() {
            return new PrivilegeGrantsResponse(items);
        }
    }
}
