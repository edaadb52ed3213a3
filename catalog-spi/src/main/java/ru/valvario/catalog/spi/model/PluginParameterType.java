/*
 * Enum whose constants serialize to JSON as their lowercase value through the @JsonValue getter
 * and parse back through fromValue; it has no double type.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Value type of a plugin configuration parameter.
 */
public enum PluginParameterType {
    STRING("string"),
    BOOL("bool"),
    INT("int"),
    LONG("long");

    /**
     * Returned by toString as well, so logs show the JSON form.
     */
    private final String value;

    PluginParameterType(String value) {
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
    public static PluginParameterType fromValue(String value) {
        // Case-sensitive linear scan: "int" gives INT, but "Int", "double" or null reach the
        // throw.
        for (PluginParameterType constant : values()) {
            if (constant.value.equals(value)) {
                return constant;
            }
        }
        throw new IllegalArgumentException("Unexpected value '" + value + "'");
    }
}
