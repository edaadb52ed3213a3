/*
 * Immutable JSON request body holding one MaintenancePolicyWindow under "window"; Jackson reads it
 * through the annotated constructor and the Builder builds it in code.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Objects;

/**
 * Replaces the execution window of a maintenance policy. A null window removes it.
 */
@JsonTypeName("MaintenancePolicyWindowUpdate")
public class MaintenancePolicyWindowUpdate {
    /**
     * The constructor accepts null as is, so a body of {} and one of {"window": null} both yield a
     * null window, the removal case.
     */
    private final MaintenancePolicyWindow window;

    @JsonCreator
    public MaintenancePolicyWindowUpdate(@JsonProperty("window") MaintenancePolicyWindow window) {
        this.window = window;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @JsonProperty("window")
    public MaintenancePolicyWindow getWindow() {
        return window;
    }

    /**
     * Delegates to MaintenancePolicyWindow.equals after an exact class check; two updates with
     * null windows are equal.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final MaintenancePolicyWindowUpdate maintenancePolicyWindowUpdate = (MaintenancePolicyWindowUpdate) o;
        return Objects.equals(window, maintenancePolicyWindowUpdate.window);
    }

    @Override
    public int hashCode() {
        return Objects.hash(window);
    }

    /**
     * Uses MaintenancePolicyWindow.toString for the window text, quoted; a removal prints
     * window='null'.
     */
    @Override
    public String toString() {
        return "MaintenancePolicyWindowUpdate{" +
            "window='" + window + '\'' +
            '}';
    }

    /**
     * Without a setWindow call, build yields an update whose window is null.
     */
    public static class Builder {
        private MaintenancePolicyWindow window;

        private Builder() {
        }

        public Builder setWindow(final MaintenancePolicyWindow window) {
            this.window = window;
            return this;
        }

        public MaintenancePolicyWindowUpdate build() {
            return new MaintenancePolicyWindowUpdate(window);
        }
    }
}
