/*
 * Wraps a list of plugin descriptions under the single JSON key "items" as an immutable value.
 * Jackson builds it through the annotated constructor, and code can build it through the Builder.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.List;
import java.util.Objects;

@JsonTypeName("PluginMetadataListResponse")
public class PluginMetadataListResponse {

    private final List<PluginMetadata> items;

    @JsonCreator
    public PluginMetadataListResponse(@JsonProperty("items") List<PluginMetadata> items) {
        // The list reference is kept as given. Under Jackson's default settings a missing "items"
        // key leaves it null, which does not equal an empty list.
        this.items = items;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @JsonProperty("items")
    public List<PluginMetadata> getItems() {
        return items;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PluginMetadataListResponse pluginMetadataListResponse = (PluginMetadataListResponse) o;
        return Objects.equals(this.items, pluginMetadataListResponse.items);
    }

    @Override
    public int hashCode() {
        return Objects.hash(items);
    }

    @Override
    public String toString() {
        // Prints items='null' when no list was set.
        return "PluginMetadataListResponse{"
            +
                "items='" + items + "'"
            + "}";
    }

    public static class Builder {

        private List<PluginMetadata> items;

        private Builder() {
        }

        public Builder setItems(List<PluginMetadata> items) {
            this.items = items;
            return this;
        }

        /**
         * Without a call to setItems, the result holds a null list.
         */
        public PluginMetadataListResponse build() {
            return new PluginMetadataListResponse(items);
        }
    }
}
