package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Kind of plugin provider. The JSON value, which toString also returns, is the category part of
 * plugin label keys, for example "plugin.file-system.s3.description".
 */
public enum PluginCategory {
    FILE_SYSTEM("file-system"),
    COMPUTE_ENGINE("compute-engine"),
    SECURITY_PROVIDER("security-provider"),
    EVENT_LISTENER("event-listener");

    private final String value;

    PluginCategory(String value) {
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
    public static PluginCategory fromValue(String value) {
        for (PluginCategory constant : values()) {
            if (constant.value.equals(value)) {
                return constant;
            }
        }
        throw new IllegalArgumentException("Unexpected value '" + value + "'");
    }

    /**
     * The JAX-RS runtime converts a path or query parameter with this method, so the
     * "plugin-category" path segment takes the JSON value, for example "compute-engine".
     */
    public static PluginCategory fromString(String value) {
        return fromValue(value);
    }
}
