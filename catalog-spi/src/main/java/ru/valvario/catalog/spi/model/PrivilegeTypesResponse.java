/*
 * Immutable JSON model wrapping a list of PrivilegeTypeInfo under "items"; Jackson reads it
 * through the annotated constructor and the Builder builds it in code.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.List;
import java.util.Objects;

/**
 * List of privilege types. The list is stored by reference, not copied.
 */
@JsonTypeName("PrivilegeTypesResponse")
public class PrivilegeTypesResponse {
    /**
     * Null when "items" is absent from the JSON or never set on the builder; callers get null from
     * getItems, not an empty list.
     */
    private final List<PrivilegeTypeInfo> items;

    @JsonCreator
    public PrivilegeTypesResponse(@JsonProperty("items") List<PrivilegeTypeInfo> items) {
        this.items = items;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @JsonProperty("items")
    public List<PrivilegeTypeInfo> getItems() {
        return items;
    }

    /**
     * Uses List.equals, which is ordered and element-wise, so the same types in another order make
     * an unequal response.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final PrivilegeTypesResponse privilegeTypesResponse = (PrivilegeTypesResponse) o;
        return Objects.equals(items, privilegeTypesResponse.items);
    }

    @Override
    public int hashCode() {
        return Objects.hash(items);
    }

    /**
     * Prints the whole list quoted, each element through PrivilegeTypeInfo.toString.
     */
    @Override
    public String toString() {
        return "PrivilegeTypesResponse{" +
            "items='" + items + '\'' +
            '}';
    }

    public static class Builder {
        private List<PrivilegeTypeInfo> items;

        private Builder() {
        }

        public Builder setItems(final List<PrivilegeTypeInfo> items) {
            this.items = items;
            return this;
        }

        public PrivilegeTypesResponse build() {
            return new PrivilegeTypesResponse(items);
        }
    }
}
