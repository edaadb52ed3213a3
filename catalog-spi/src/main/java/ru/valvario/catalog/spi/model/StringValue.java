package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Objects;

/**
 * Wrapper for a string field of an update request. A null wrapper means the field is left as it is;
 * a present wrapper sets the field to its value, which may itself be null.
 */
@JsonTypeName("StringValue")
public class StringValue {
    private final String value;

    @JsonCreator
    public StringValue(@JsonProperty("value") String value) {
        this.value = value;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @JsonProperty("value")
    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final StringValue stringValue = (StringValue) o;
        return Objects.equals(value, stringValue.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(value);
    }

    @Override
    public String toString() {
        return "StringValue{" +
            "value='" + value + '\'' +
            '}';
    }

    public static class Builder {
        private String value;

        private Builder() {
        }

        public Builder setValue(final String value) {
            this.value = value;
            return this;
        }

        public StringValue build() {
            return new StringValue(value);
        }
    }
}
