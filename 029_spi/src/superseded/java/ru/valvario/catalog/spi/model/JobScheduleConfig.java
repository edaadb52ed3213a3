/*
 * Holds a schedule expression and a time-zone id as two plain strings, bound to the JSON keys
 * "schedule-expression" and "schedule-time-zone-id". Jackson reads through the annotated
 * constructor and writes through the getters carrying the same keys. The Builder's build() passes
 * its two fields to that same constructor. Neither path parses or checks the strings, so any
 * value, null included, is stored as given.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Objects;

@JsonTypeName("JobScheduleConfig")
public class JobScheduleConfig {

  private final String scheduleExpression;

  private final String timeZoneId;

  @JsonCreator
  public JobScheduleConfig(
      @JsonProperty("schedule-expression") String scheduleExpression,
      @JsonProperty("schedule-time-zone-id") String timeZoneId) {
    this.scheduleExpression = scheduleExpression;
    this.timeZoneId = timeZoneId;
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  @JsonProperty("schedule-expression")
  public String getScheduleExpression() {
    return scheduleExpression;
  }

  @JsonProperty("schedule-time-zone-id")
  public String getTimeZoneId() {
    return timeZoneId;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Comparing getClass() rather than using instanceof means a subclass instance never equals a
    // plain JobScheduleConfig, even when both fields match.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    JobScheduleConfig jobScheduleConfig = (JobScheduleConfig) o;
    return Objects.equals(this.scheduleExpression,
        jobScheduleConfig.scheduleExpression) && Objects.equals(this.timeZoneId,
        jobScheduleConfig.timeZoneId);
  }

  @Override
  public int hashCode() {
    // Hashes exactly the two fields that equals compares, so equal instances always share a hash
    // code.
    return Objects.hash(scheduleExpression, timeZoneId);
  }

  @Override
  public String toString() {
    return "JobScheduleConfig{" +
        "scheduleExpression='" + scheduleExpression + '\'' +
        ", timeZoneId='" + timeZoneId + '\'' +
        '}';
  }

  public static class Builder {

    private String scheduleExpression;

    private String timeZoneId;

    private Builder() {
    }

    public Builder setScheduleExpression(String scheduleExpression) {
      this.scheduleExpression = scheduleExpression;
      return this;
    }

    public Builder setTimeZoneId(String timeZoneId) {
      this.timeZoneId = timeZoneId;
      return this;
    }

    /**
     * Each call makes a new instance from the builder's current values, so one builder can produce
     * several configs; any field never set comes out null.
     */
    public JobScheduleConfig build() {
      return new JobScheduleConfig(scheduleExpression, timeZoneId);
    }
  }
}
