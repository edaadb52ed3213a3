/*
 * Pairs a guard object with a condition string and carries them to and from JSON under the keys
 * guard and condition. The condition text is stored as given; nothing here parses or checks it.
 * Both the builder and the Jackson creator end in the one constructor, and equals, hashCode and
 * toString cover both fields.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Objects;

/**
 * Maintenance policy trigger configuration.
 */
@JsonTypeName(value = "MaintenanceTrigger")
public class MaintenanceTrigger {
  private final MaintenanceTriggerGuard guard;

  private final String condition;

  @JsonCreator
  public MaintenanceTrigger(@JsonProperty(value = "guard") MaintenanceTriggerGuard guard, @JsonProperty(value = "condition") String condition) {
    this.guard = guard;
    this.condition = condition;
  }

  public static Builder newBuilder() {
    return new MaintenanceTrigger.Builder();
  }

  @JsonProperty(value = "guard")
  public MaintenanceTriggerGuard getGuard() {
    return guard;
  }

  @JsonProperty(value = "condition")
  public String getCondition() {
    return condition;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    MaintenanceTrigger maintenanceTrigger = (MaintenanceTrigger) o;
    // A null guard equals another only when that guard is also null, and the same holds for
    // condition; a trigger with both fields null equals any other such trigger.
    return Objects.equals(this.guard, maintenanceTrigger.guard) && Objects.equals(this.condition, maintenanceTrigger.condition);
  }

  @Override
  public int hashCode() {
    return Objects.hash(guard, condition);
  }

  @Override
  public String toString() {
    return "MaintenanceTrigger{"
        + "guard='" + guard + "'"
        + ", condition='" + condition + "'"
        + "}";
  }

  /**
   * Setters overwrite and return this builder for chaining; a field left unset reaches the built
   * trigger as null.
   */
  public static class Builder {
    private MaintenanceTriggerGuard guard;

    private String condition;

    private Builder() {
    }

    public Builder setGuard(MaintenanceTriggerGuard guard) {
      this.guard = guard;
      return this;
    }

    public Builder setCondition(String condition) {
      this.condition = condition;
      return this;
    }

    public MaintenanceTrigger build() {
      return new MaintenanceTrigger(this.guard, this.condition);
    }
  }
}
