/*
 * Immutable JSON model of one nullable Boolean: Jackson reads it through the annotated constructor
 * and writes it as {"value": ...} through the getter, and the Builder creates the same object in
 * code.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Objects;

/**
 * Wrapper for a boolean field of an update request. A null wrapper means the field is left as it
 * is; a present wrapper sets the field to its value.
 */
@JsonTypeName("BooleanValue")
public class BooleanValue {
    /**
     * Boxed so a wrapper can hold null: JSON {} and {"value": null} both yield a present wrapper
     * whose value is null.
     */
    private final Boolean value;

    @JsonCreator
    public BooleanValue(@JsonProperty("value") Boolean value) {
        this.value = value;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @JsonProperty("value")
    public Boolean getValue() {
        return value;
    }

    /**
     * Checks getClass rather than instanceof, so a subclass never equals a BooleanValue;
     * Objects.equals makes two wrappers with null values equal.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final BooleanValue booleanValue = (BooleanValue) o;
        return Objects.equals(value, booleanValue.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(value);
    }

    @Override
    public String toString() {
        return "BooleanValue{" +
            "value='" + value + '\'' +
            '}';
    }

    public static class Builder {
        private Boolean value;

        private Builder() {
        }

        public Builder setValue(final Boolean value) {
            this.value = value;
            return this;
        }

        public BooleanValue build() {
            return new BooleanValue(value);
        }
    }
}
