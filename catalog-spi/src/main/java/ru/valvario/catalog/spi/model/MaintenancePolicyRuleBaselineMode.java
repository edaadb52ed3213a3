package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * How a rule treats the object state found at its first evaluation: CATCH_UP evaluates it as it
 * is, GOING_FORWARD takes it as the baseline and counts only later changes. A rule added without a
 * mode uses CATCH_UP.
 */
public enum MaintenancePolicyRuleBaselineMode {
    CATCH_UP("catch-up"),
    GOING_FORWARD("going-forward");

    private final String value;

    MaintenancePolicyRuleBaselineMode(String value) {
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
    public static MaintenancePolicyRuleBaselineMode fromValue(String value) {
        for (MaintenancePolicyRuleBaselineMode constant : values()) {
            if (constant.value.equals(value)) {
                return constant;
            }
        }
        throw new IllegalArgumentException("Unexpected value '" + value + "'");
    }
}
