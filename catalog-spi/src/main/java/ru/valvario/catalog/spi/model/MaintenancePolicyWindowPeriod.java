/*
 * Holds one window period as a cron string and a duration, both nullable, mapped to JSON as cron
 * and duration. Nothing here parses the cron text or checks the duration's sign; both values pass
 * through as received, and equals, hashCode and toString use both.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Objects;

/**
 * Maintenance policy window period.
 */
@JsonTypeName(value = "MaintenancePolicyWindowPeriod")
public class MaintenancePolicyWindowPeriod {
  private final String cron;

  /**
   * Boxed Long, so it is null when the JSON omits it; unboxing getDuration() into a long in that
   * case throws NullPointerException.
   */
  private final Long duration;

  @JsonCreator
  public MaintenancePolicyWindowPeriod(@JsonProperty(value = "cron") String cron, @JsonProperty(value = "duration") Long duration) {
    this.cron = cron;
    this.duration = duration;
  }

  public static Builder newBuilder() {
    return new MaintenancePolicyWindowPeriod.Builder();
  }

  @JsonProperty(value = "cron")
  public String getCron() {
    return cron;
  }

  @JsonProperty(value = "duration")
  public Long getDuration() {
    return duration;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    MaintenancePolicyWindowPeriod maintenancePolicyWindowPeriod = (MaintenancePolicyWindowPeriod) o;
    // Cron strings are compared exactly, so two expressions that differ only in spacing make the
    // periods unequal.
    return Objects.equals(this.cron, maintenancePolicyWindowPeriod.cron) && Objects.equals(this.duration, maintenancePolicyWindowPeriod.duration);
  }

  @Override
  public int hashCode() {
    return Objects.hash(cron, duration);
  }

  @Override
  public String toString() {
    return "MaintenancePolicyWindowPeriod{"
        + "cron='" + cron + "'"
        + ", duration='" + duration + "'"
        + "}";
  }

  public static class Builder {
    private String cron;

    private Long duration;

    private Builder() {
    }

    public Builder setCron(String cron) {
      this.cron = cron;
      return this;
    }

    public Builder setDuration(Long duration) {
      this.duration = duration;
      return this;
    }

    /**
     * Returns a new period from the current builder values; a builder with nothing set yields cron
     * and duration both null.
     */
    public MaintenancePolicyWindowPeriod build() {
      return new MaintenancePolicyWindowPeriod(this.cron, this.duration);
    }
  }
}
