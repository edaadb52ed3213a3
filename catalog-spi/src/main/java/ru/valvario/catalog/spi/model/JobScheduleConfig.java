/*
 * Holds a schedule as two strings, an expression and a time-zone id, which Jackson maps to
 * "schedule-expression" and "time-zone-id". Neither value is parsed or validated here, so any
 * string, or null, is kept unchanged. It is created through the JSON constructor or the Builder.
 * It is nested in MaintenanceJobCreateRequest, whose equality and hash rely on this class's.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Objects;

@JsonTypeName("JobScheduleConfig")
public class JobScheduleConfig {
    private final String scheduleExpression;
    /**
     * Kept as text; nothing here turns it into a zone object, so an unknown id is not rejected at
     * this point.
     */
    private final String timeZoneId;

    @JsonCreator
    public JobScheduleConfig(@JsonProperty("schedule-expression") String scheduleExpression,
                             @JsonProperty("time-zone-id") String timeZoneId) {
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

    @JsonProperty("time-zone-id")
    public String getTimeZoneId() {
        return timeZoneId;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final JobScheduleConfig jobScheduleConfig = (JobScheduleConfig) o;
        // Compares the exact strings, case included, with no normalization of either value.
        return Objects.equals(scheduleExpression, jobScheduleConfig.scheduleExpression)
                &&  Objects.equals(timeZoneId, jobScheduleConfig.timeZoneId);
    }

    @Override
    public int hashCode() {
        // Hashes the two raw strings, which keeps it in line with the string-based equals.
        return Objects.hash(scheduleExpression, timeZoneId);
    }

    @Override
    public String toString() {
        // Output looks like JobScheduleConfig{scheduleExpression='...', timeZoneId='...'}, with
        // null printed as 'null'.
        return new StringBuilder()
            .append("JobScheduleConfig")
            .append("{")
            .append("scheduleExpression=")
            .append("\'")
            .append(scheduleExpression)
            .append("\'")
            .append(", ")
            .append("timeZoneId=")
            .append("\'")
            .append(timeZoneId)
            .append("\'")
            .append("}")
            .toString();
    }

    public static class Builder {
        private String scheduleExpression;
        private String timeZoneId;

        private Builder() {
        }

        public Builder setScheduleExpression(final String scheduleExpression) {
            this.scheduleExpression = scheduleExpression;
            return this;
        }

        public Builder setTimeZoneId(final String timeZoneId) {
            this.timeZoneId = timeZoneId;
            return this;
        }

        /**
         * Each call returns a new config; any field never set stays null.
         */
        public JobScheduleConfig build() {
            return new JobScheduleConfig(scheduleExpression, timeZoneId);
        }
    }
}
