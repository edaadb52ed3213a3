/*
 * Wraps a single expression string for a validation call and maps it to JSON as expression. The
 * field is stored unchecked, so a null or empty expression passes through unchanged; equals,
 * hashCode and toString use that field alone.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Objects;

/**
 * Request to validate a trigger condition expression.
 */
@JsonTypeName(value = "MaintenanceTriggerConditionValidationRequest")
public class MaintenanceTriggerConditionValidationRequest {
  private final String expression;

  @JsonCreator
  public MaintenanceTriggerConditionValidationRequest(@JsonProperty(value = "expression") String expression) {
    this.expression = expression;
  }

  public static Builder newBuilder() {
    return new MaintenanceTriggerConditionValidationRequest.Builder();
  }

  @JsonProperty(value = "expression")
  public String getExpression() {
    return expression;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    MaintenanceTriggerConditionValidationRequest maintenanceTriggerConditionValidationRequest = (MaintenanceTriggerConditionValidationRequest) o;
    return Objects.equals(this.expression, maintenanceTriggerConditionValidationRequest.expression);
  }

  @Override
  public int hashCode() {
    // Objects.hash with one argument hashes a one-element array, so the result is not
    // expression.hashCode(): for "a" it gives 31 + 97 = 128 instead of 97, and for null it gives
    // 31.
    return Objects.hash(expression);
  }

  @Override
  public String toString() {
    return "MaintenanceTriggerConditionValidationRequest{"
        + "expression='" + expression + "'"
        + "}";
  }

  public static class Builder {
    private String expression;

    private Builder() {
    }

    public Builder setExpression(String expression) {
      this.expression = expression;
      return this;
    }

    /**
     * Each call returns a new request holding whatever expression was last set, or null if none
     * was.
     */
    public MaintenanceTriggerConditionValidationRequest build() {
      return new MaintenanceTriggerConditionValidationRequest(this.expression);
    }
  }
}
