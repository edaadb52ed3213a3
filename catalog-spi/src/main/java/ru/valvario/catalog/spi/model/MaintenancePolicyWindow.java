/*
 * Describes a maintenance window as a time zone identifier plus a list of periods, mapped to and
 * from JSON under the keys time-zone-id and periods. The builder and the Jackson creator both end
 * in the same constructor, and equals, hashCode and toString use both fields.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.List;
import java.util.Objects;

/**
 * Maintenance policy window containing periods and timezone.
 */
@JsonTypeName(value = "MaintenancePolicyWindow")
public class MaintenancePolicyWindow {
  private final String timeZoneId;

  private final List<MaintenancePolicyWindowPeriod> periods;

  @JsonCreator
  public MaintenancePolicyWindow(@JsonProperty(value = "time-zone-id") String timeZoneId, @JsonProperty(value = "periods") List<MaintenancePolicyWindowPeriod> periods) {
    this.timeZoneId = timeZoneId;
    // Keeps the caller's list reference rather than a copy, so later changes to that list show
    // through getPeriods, equals and hashCode of this window.
    this.periods = periods;
  }

  public static Builder newBuilder() {
    return new MaintenancePolicyWindow.Builder();
  }

  @JsonProperty(value = "time-zone-id")
  public String getTimeZoneId() {
    return timeZoneId;
  }

  @JsonProperty(value = "periods")
  public List<MaintenancePolicyWindowPeriod> getPeriods() {
    return periods;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    MaintenancePolicyWindow maintenancePolicyWindow = (MaintenancePolicyWindow) o;
    // List equality is element by element in order, so the same periods listed in a different
    // order make two windows unequal; each pair of elements is compared with
    // MaintenancePolicyWindowPeriod.equals.
    return Objects.equals(this.timeZoneId, maintenancePolicyWindow.timeZoneId) && Objects.equals(this.periods, maintenancePolicyWindow.periods);
  }

  @Override
  public int hashCode() {
    return Objects.hash(timeZoneId, periods);
  }

  @Override
  public String toString() {
    return "MaintenancePolicyWindow{"
        + "timeZoneId='" + timeZoneId + "'"
        + ", periods='" + periods + "'"
        + "}";
  }

  public static class Builder {
    private String timeZoneId;

    private List<MaintenancePolicyWindowPeriod> periods;

    private Builder() {
    }

    public Builder setTimeZoneId(String timeZoneId) {
      this.timeZoneId = timeZoneId;
      return this;
    }

    public Builder setPeriods(List<MaintenancePolicyWindowPeriod> periods) {
      this.periods = periods;
      return this;
    }

    public MaintenancePolicyWindow build() {
      return new MaintenancePolicyWindow(this.timeZoneId, this.periods);
    }
  }
}
