/*
 * Describes one step of an evaluation trace as a type, a name, an untyped value and a display
 * text, read and written by Jackson under type, name, value and display-value. Because value is
 * declared as Object, its runtime type depends on its source: whatever the builder was given, or
 * the Java form Jackson picks for the JSON token. equals, hashCode and toString use all four
 * fields.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Objects;

/**
 * Single entry of maintenance trigger evaluation trace.
 */
@JsonTypeName(value = "MaintenanceTriggerEvaluationTraceEntry")
public class MaintenanceTriggerEvaluationTraceEntry {
  private final MaintenanceTriggerEvaluationTraceEntryType type;

  private final String name;

  /**
   * Read from JSON, a whole number becomes Integer, or Long when too large for Integer, a fraction
   * becomes Double, an object a Map and an array a List; so entries whose value is written as 1
   * and as 1.0 hold an Integer and a Double and are unequal.
   */
  private final Object value;

  /**
   * A separate text kept next to value; nothing here derives it from value, so the two can
   * disagree.
   */
  private final String displayValue;

  @JsonCreator
  public MaintenanceTriggerEvaluationTraceEntry(@JsonProperty(value = "type") MaintenanceTriggerEvaluationTraceEntryType type, @JsonProperty(value = "name") String name, @JsonProperty(value = "value") Object value, @JsonProperty(value = "display-value") String displayValue) {
    this.type = type;
    this.name = name;
    this.value = value;
    this.displayValue = displayValue;
  }

  public static Builder newBuilder() {
    return new MaintenanceTriggerEvaluationTraceEntry.Builder();
  }

  @JsonProperty(value = "type")
  public MaintenanceTriggerEvaluationTraceEntryType getType() {
    return type;
  }

  @JsonProperty(value = "name")
  public String getName() {
    return name;
  }

  @JsonProperty(value = "value")
  public Object getValue() {
    return value;
  }

  @JsonProperty(value = "display-value")
  public String getDisplayValue() {
    return displayValue;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    MaintenanceTriggerEvaluationTraceEntry maintenanceTriggerEvaluationTraceEntry = (MaintenanceTriggerEvaluationTraceEntry) o;
    // Value comparison uses the runtime type's equals, so an Integer 5 and a Long 5 set through
    // the builder are unequal, even though both print as 5 in toString.
    return Objects.equals(this.type, maintenanceTriggerEvaluationTraceEntry.type) && Objects.equals(this.name, maintenanceTriggerEvaluationTraceEntry.name) && Objects.equals(this.value, maintenanceTriggerEvaluationTraceEntry.value) && Objects.equals(this.displayValue, maintenanceTriggerEvaluationTraceEntry.displayValue);
  }

  @Override
  public int hashCode() {
    return Objects.hash(type, name, value, displayValue);
  }

  @Override
  public String toString() {
    return "MaintenanceTriggerEvaluationTraceEntry{"
        + "type='" + type + "'"
        + ", name='" + name + "'"
        + ", value='" + value + "'"
        + ", displayValue='" + displayValue + "'"
        + "}";
  }

  public static class Builder {
    private MaintenanceTriggerEvaluationTraceEntryType type;

    private String name;

    private Object value;

    private String displayValue;

    private Builder() {
    }

    public Builder setType(MaintenanceTriggerEvaluationTraceEntryType type) {
      this.type = type;
      return this;
    }

    public Builder setName(String name) {
      this.name = name;
      return this;
    }

    public Builder setValue(Object value) {
      this.value = value;
      return this;
    }

    public Builder setDisplayValue(String displayValue) {
      this.displayValue = displayValue;
      return this;
    }

    public MaintenanceTriggerEvaluationTraceEntry build() {
      return new MaintenanceTriggerEvaluationTraceEntry(this.type, this.name, this.value, this.displayValue);
    }
  }
}
