/*
 * Reports the outcome of checking a condition expression as a validity flag, an error message, and
 * a line and column position, all nullable and mapped to JSON under valid, error, line and column.
 * Nothing here ties the fields together, so a response can carry valid true alongside an error, or
 * an error with no position. Jackson fills it through the constructor; code fills it through the
 * builder.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Objects;

/**
 * Response of maintenance trigger condition expression validation.
 */
@JsonTypeName(value = "MaintenanceTriggerConditionValidationResponse")
public class MaintenanceTriggerConditionValidationResponse {
  /**
   * Boxed Boolean with three states; if (response.getValid()) throws NullPointerException when it
   * is null, while Boolean.TRUE.equals(response.getValid()) treats null as not valid.
   */
  private final Boolean valid;

  private final String error;

  /**
   * Nullable position; this class fixes no base, so whether counting starts at 0 or 1 is up to the
   * code that fills it.
   */
  private final Integer line;

  private final Integer column;

  @JsonCreator
  public MaintenanceTriggerConditionValidationResponse(@JsonProperty(value = "valid") Boolean valid, @JsonProperty(value = "error") String error, @JsonProperty(value = "line") Integer line, @JsonProperty(value = "column") Integer column) {
    this.valid = valid;
    this.error = error;
    this.line = line;
    this.column = column;
  }

  public static Builder newBuilder() {
    return new MaintenanceTriggerConditionValidationResponse.Builder();
  }

  @JsonProperty(value = "valid")
  public Boolean getValid() {
    return valid;
  }

  @JsonProperty(value = "error")
  public String getError() {
    return error;
  }

  @JsonProperty(value = "line")
  public Integer getLine() {
    return line;
  }

  @JsonProperty(value = "column")
  public Integer getColumn() {
    return column;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    MaintenanceTriggerConditionValidationResponse maintenanceTriggerConditionValidationResponse = (MaintenanceTriggerConditionValidationResponse) o;
    return Objects.equals(this.valid, maintenanceTriggerConditionValidationResponse.valid) && Objects.equals(this.error, maintenanceTriggerConditionValidationResponse.error) && Objects.equals(this.line, maintenanceTriggerConditionValidationResponse.line) && Objects.equals(this.column, maintenanceTriggerConditionValidationResponse.column);
  }

  @Override
  public int hashCode() {
    return Objects.hash(valid, error, line, column);
  }

  @Override
  public String toString() {
    return "MaintenanceTriggerConditionValidationResponse{"
        + "valid='" + valid + "'"
        + ", error='" + error + "'"
        + ", line='" + line + "'"
        + ", column='" + column + "'"
        + "}";
  }

  /**
   * Fields not set stay null: newBuilder().setValid(true).build() yields valid true with error,
   * line and column all null.
   */
  public static class Builder {
    private Boolean valid;

    private String error;

    private Integer line;

    private Integer column;

    private Builder() {
    }

    public Builder setValid(Boolean valid) {
      this.valid = valid;
      return this;
    }

    public Builder setError(String error) {
      this.error = error;
      return this;
    }

    public Builder setLine(Integer line) {
      this.line = line;
      return this;
    }

    public Builder setColumn(Integer column) {
      this.column = column;
      return this;
    }

    public MaintenanceTriggerConditionValidationResponse build() {
      return new MaintenanceTriggerConditionValidationResponse(this.valid, this.error, this.line, this.column);
    }
  }
}
