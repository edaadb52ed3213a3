/*
 * Holds the outcome of one condition evaluation as two Long stamps, a Boolean outcome, an error
 * text and an ordered list of trace entries, exchanged as JSON under hyphenated keys such as
 * started-at and trace-entries. The builder and the Jackson creator share the one constructor.
 * Equality, hashing and the text form cover all five fields, down to each trace entry.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.List;
import java.util.Objects;

/**
 * Result of evaluation of maintenance trigger condition.
 */
@JsonTypeName(value = "MaintenanceTriggerEvaluationResult")
public class MaintenanceTriggerEvaluationResult {
  /**
   * Boxed stamps with no unit fixed here; either may be null, so code that subtracts startedAt
   * from completedAt must check both first, and nothing here keeps completedAt from being the
   * smaller.
   */
  private final Long startedAt;

  private final Long completedAt;

  /**
   * Independent of error: a result may hold triggered false with no error, or triggered null with
   * an error set, and this class enforces neither combination.
   */
  private final Boolean triggered;

  private final String error;

  /**
   * Null and empty are different values for equals, so a result with an empty entry list and one
   * with a null list are unequal.
   */
  private final List<MaintenanceTriggerEvaluationTraceEntry> traceEntries;

  @JsonCreator
  public MaintenanceTriggerEvaluationResult(@JsonProperty(value = "started-at") Long startedAt, @JsonProperty(value = "completed-at") Long completedAt, @JsonProperty(value = "triggered") Boolean triggered, @JsonProperty(value = "error") String error, @JsonProperty(value = "trace-entries") List<MaintenanceTriggerEvaluationTraceEntry> traceEntries) {
    this.startedAt = startedAt;
    this.completedAt = completedAt;
    this.triggered = triggered;
    this.error = error;
    this.traceEntries = traceEntries;
  }

  public static Builder newBuilder() {
    return new MaintenanceTriggerEvaluationResult.Builder();
  }

  @JsonProperty(value = "started-at")
  public Long getStartedAt() {
    return startedAt;
  }

  @JsonProperty(value = "completed-at")
  public Long getCompletedAt() {
    return completedAt;
  }

  @JsonProperty(value = "triggered")
  public Boolean getTriggered() {
    return triggered;
  }

  @JsonProperty(value = "error")
  public String getError() {
    return error;
  }

  @JsonProperty(value = "trace-entries")
  public List<MaintenanceTriggerEvaluationTraceEntry> getTraceEntries() {
    return traceEntries;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    MaintenanceTriggerEvaluationResult maintenanceTriggerEvaluationResult = (MaintenanceTriggerEvaluationResult) o;
    return Objects.equals(this.startedAt, maintenanceTriggerEvaluationResult.startedAt) && Objects.equals(this.completedAt, maintenanceTriggerEvaluationResult.completedAt) && Objects.equals(this.triggered, maintenanceTriggerEvaluationResult.triggered) && Objects.equals(this.error, maintenanceTriggerEvaluationResult.error) && Objects.equals(this.traceEntries, maintenanceTriggerEvaluationResult.traceEntries);
  }

  @Override
  public int hashCode() {
    return Objects.hash(startedAt, completedAt, triggered, error, traceEntries);
  }

  @Override
  public String toString() {
    // The trace list is printed through List.toString and each entry's own toString, so this text
    // grows with the number of entries.
    return "MaintenanceTriggerEvaluationResult{"
        + "startedAt='" + startedAt + "'"
        + ", completedAt='" + completedAt + "'"
        + ", triggered='" + triggered + "'"
        + ", error='" + error + "'"
        + ", traceEntries='" + traceEntries + "'"
        + "}";
  }

  public static class Builder {
    private Long startedAt;

    private Long completedAt;

    private Boolean triggered;

    private String error;

    private List<MaintenanceTriggerEvaluationTraceEntry> traceEntries;

    private Builder() {
    }

    public Builder setStartedAt(Long startedAt) {
      this.startedAt = startedAt;
      return this;
    }

    public Builder setCompletedAt(Long completedAt) {
      this.completedAt = completedAt;
      return this;
    }

    public Builder setTriggered(Boolean triggered) {
      this.triggered = triggered;
      return this;
    }

    public Builder setError(String error) {
      this.error = error;
      return this;
    }

    /**
     * Stores the list reference itself, so changes the caller makes to that list later also show
     * in any result built from it.
     */
    public Builder setTraceEntries(
        List<MaintenanceTriggerEvaluationTraceEntry> traceEntries) {
      this.traceEntries = traceEntries;
      return this;
    }

    public MaintenanceTriggerEvaluationResult build() {
      return new MaintenanceTriggerEvaluationResult(this.startedAt, this.completedAt, this.triggered, this.error, this.traceEntries);
    }
  }
}
