/*
 * Immutable JSON model wrapping one map under the "labels" property; Jackson builds it through the
 * annotated constructor, and the Builder builds the same object in code.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Map;
import java.util.Objects;

/**
 * Translated labels of one locale, keyed by label key. The map is stored by reference, not copied.
 */
@JsonTypeName("LabelListResponse")
public class LabelListResponse {
    /**
     * Null when the JSON omits "labels" or the builder never sets it; getLabels then returns null,
     * not an empty map.
     */
    private final Map<String, String> labels;

    @JsonCreator
    public LabelListResponse(@JsonProperty("labels") Map<String, String> labels) {
        this.labels = labels;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @JsonProperty("labels")
    public Map<String, String> getLabels() {
        return labels;
    }

    /**
     * Map equality compares entries, not insertion order or map class, so a HashMap and a TreeMap
     * with the same labels give equal responses.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final LabelListResponse labelListResponse = (LabelListResponse) o;
        return Objects.equals(labels, labelListResponse.labels);
    }

    @Override
    public int hashCode() {
        return Objects.hash(labels);
    }

    /**
     * The whole map prints inside quotes, e.g. labels='{k=v}'.
     */
    @Override
    public String toString() {
        return "LabelListResponse{" +
            "labels='" + labels + '\'' +
            '}';
    }

    public static class Builder {
        private Map<String, String> labels;

        private Builder() {
        }

        public Builder setLabels(final Map<String, String> labels) {
            this.labels = labels;
            return this;
        }

        public LabelListResponse build() {
            return new LabelListResponse(labels);
        }
    }
}
