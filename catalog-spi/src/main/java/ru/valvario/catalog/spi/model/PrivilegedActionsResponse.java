/*
 * Immutable JSON model wrapping a list of PrivilegedActionInfo under "items"; Jackson reads it
 * through the annotated constructor and the Builder builds it in code.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.List;
import java.util.Objects;

/**
 * List of privileged actions. The list is stored by reference, not copied.
 */
@JsonTypeName("PrivilegedActionsResponse")
public class PrivilegedActionsResponse {
    /**
     * Null when "items" is absent or never set; getItems then returns null, not an empty list, and
     * hands out the stored list itself.
     */
    private final List<PrivilegedActionInfo> items;

    @JsonCreator
    public PrivilegedActionsResponse(@JsonProperty("items") List<PrivilegedActionInfo> items) {
        this.items = items;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @JsonProperty("items")
    public List<PrivilegedActionInfo> getItems() {
        return items;
    }

    /**
     * Ordered, element-wise List equality: the same actions in another order give unequal
     * responses, and hashCode follows the same order.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final PrivilegedActionsResponse privilegedActionsResponse = (PrivilegedActionsResponse) o;
        return Objects.equals(items, privilegedActionsResponse.items);
    }

    @Override
    public int hashCode() {
        return Objects.hash(items);
    }

    @Override
    public String toString() {
        return "PrivilegedActionsResponse{" +
            "items='" + items + '\'' +
            '}';
    }

    /**
     * Starts with a null list; build passes the current reference on, so several responses from
     * one builder share one list.
     */
    public static class Builder {
        private List<PrivilegedActionInfo> items;

        private Builder() {
        }

        public Builder setItems(final List<PrivilegedActionInfo> items) {
            this.items = items;
            return this;
        }

        public PrivilegedActionsResponse build() {
            return new PrivilegedActionsResponse(items);
        }
    }
}
