/*
 * Wraps a list of IcebergMaterializedViewForRewriteInfo under the single JSON key items, with no
 * next-page-token field, unlike the other list responses here. Jackson builds it through the
 * one-argument annotated constructor and serialises it through getItems, and the Builder offers
 * the same construction from code. Equality and hashing depend only on that list, so element
 * equality comes from the element type's own equals.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.List;
import java.util.Objects;

@JsonTypeName("IcebergMaterializedViewForRewriteListResponse")
public class IcebergMaterializedViewForRewriteListResponse {
    /**
     * The list reference passed in is kept without a copy; null is accepted and stays null.
     */
    private final List<IcebergMaterializedViewForRewriteInfo> items;

    @JsonCreator
    public IcebergMaterializedViewForRewriteListResponse(
            @JsonProperty("items") List<IcebergMaterializedViewForRewriteInfo> items) {
        this.items = items;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @JsonProperty("items")
    public List<IcebergMaterializedViewForRewriteInfo> getItems() {
        return this.items;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        IcebergMaterializedViewForRewriteListResponse icebergMaterializedViewForRewriteListResponse = 
                (IcebergMaterializedViewForRewriteListResponse) o;
        // List.equals compares elements in order, so the same entries in another order make two
        // responses unequal.
        return Objects.equals(this.items, icebergMaterializedViewForRewriteListResponse.items);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.items);
    }

    @Override
    public String toString() {
        return "IcebergMaterializedViewForRewriteListResponse{" +
                "items='" + this.items + '\'' +
                '}';
    }

    /**
     * If setItems is never called, build() produces a response whose items list is null.
     */
    public static class Builder {
        private List<IcebergMaterializedViewForRewriteInfo> items;

        private Builder() {
        }

        public Builder setItems(List<IcebergMaterializedViewForRewriteInfo> items) {
            this.items = items;
            return this;
        }

        public IcebergMaterializedViewForRewriteListResponse build() {
            return new IcebergMaterializedViewForRewriteListResponse(this.items);
        }
    }
}
