/*
 * Enum whose constants serialize to JSON as lowercase names through the @JsonValue getter and
 * parse back through fromValue.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Value type of a compute engine operation parameter.
 */
public enum ComputeEngineOperationParameterType {
    STRING("string"),
    INT("int"),
    LONG("long"),
    DOUBLE("double"),
    BOOL("bool");

    /**
     * toString returns this as well, so string concatenation shows "bool", not "BOOL".
     */
    private final String value;

    ComputeEngineOperationParameterType(String value) {
        this.value = value;
    }

    @JsonValue
    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }

    /**
     * Throws IllegalArgumentException for a value that matches no constant.
     */
    @JsonCreator
    public static ComputeEngineOperationParameterType fromValue(String value) {
        // Linear scan with case-sensitive String.equals: "long" gives LONG, while "LONG" or null
        // matches nothing and reaches the throw.
        for (ComputeEngineOperationParameterType constant : values()) {
            if (constant.value.equals(value)) {
                return constant;
            }
        }
        throw new IllegalArgumentException("Unexpected value '" + value + "'");
    }
}
