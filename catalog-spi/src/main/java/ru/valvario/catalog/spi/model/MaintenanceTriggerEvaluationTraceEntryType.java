package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Kind of trace entry: a variable read or a function call made while evaluating a trigger
 * condition.
 */
public enum MaintenanceTriggerEvaluationTraceEntryType {
    VARIABLE("variable"),
    FUNCTION("function");

    private final String value;

    MaintenanceTriggerEvaluationTraceEntryType(String value) {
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
    public static MaintenanceTriggerEvaluationTraceEntryType fromValue(String value) {
        for (MaintenanceTriggerEvaluationTraceEntryType constant : values()) {
            if (constant.value.equals(value)) {
                return constant;
            }
        }
        throw new IllegalArgumentException("Unexpected value '" + value + "'");
    }
}
