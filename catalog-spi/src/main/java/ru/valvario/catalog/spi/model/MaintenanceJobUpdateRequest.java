/*
 * Describes changes to a maintenance job as six optional StringValue fields: a new name, a
 * schedule expression and time zone, a target object group, a run-as identity, and a description.
 * Jackson fills it through the annotated constructor and writes it back through getters under the
 * same hyphenated keys, and the nested Builder assembles the same six values in code. Equality,
 * hashing and toString treat all six fields as one value.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Objects;

/**
 * Jackson-friendly model object for updating a maintenance job
 */
@JsonTypeName("MaintenanceJobUpdateRequest")
public class MaintenanceJobUpdateRequest {

    /**
     * Each field here is a StringValue rather than a String, so a null field and a present
     * StringValue are separate states a consumer can tell apart. By Jackson's default a key
     * missing from the JSON leaves its field null.
     */
    private final StringValue newJobName;

    private final StringValue scheduleExpression;

    /**
     * Sent under its own key, independently of scheduleExpression. Nothing here requires the two
     * to be set together.
     */
    private final StringValue scheduleTimeZoneId;

    private final StringValue targetObjectGroupName;

    /**
     * Uses the hyphenated key "run-as", which differs from the "runAs" key MaintenanceJobInfo uses
     * for its field of the same name.
     */
    private final StringValue runAs;

    private final StringValue description;

    /**
     * Jackson-friendly creator method, to be used for deserialization
     *
     * @param newJobName             new job name
     * @param scheduleExpression     new schedule expression
     * @param scheduleTimeZoneId     new schedule time zone identifier
     * @param targetObjectGroupName  target object group name
     * @param runAs                  run as
     * @param description            new description
     */
    @JsonCreator
    public MaintenanceJobUpdateRequest(
            @JsonProperty("new-job-name") StringValue newJobName,
            @JsonProperty("schedule-expression") StringValue scheduleExpression,
            @JsonProperty("schedule-time-zone-id") StringValue scheduleTimeZoneId,
            @JsonProperty("target-object-group-name") StringValue targetObjectGroupName,
            @JsonProperty("run-as") StringValue runAs,
            @JsonProperty("description") StringValue description
    ) {
        this.newJobName = newJobName;
        this.scheduleExpression = scheduleExpression;
        this.scheduleTimeZoneId = scheduleTimeZoneId;
        this.targetObjectGroupName = targetObjectGroupName;
        this.runAs = runAs;
        this.description = description;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Each getter repeats its constructor key, so a serialized request reads back into an equal
     * one.
     */
    @JsonProperty("new-job-name")
    public StringValue getNewJobName() {
        return newJobName;
    }

    @JsonProperty("schedule-expression")
    public StringValue getScheduleExpression() {
        return scheduleExpression;
    }

    @JsonProperty("schedule-time-zone-id")
    public StringValue getScheduleTimeZoneId() {
        return scheduleTimeZoneId;
    }

    @JsonProperty("target-object-group-name")
    public StringValue getTargetObjectGroupName() {
        return targetObjectGroupName;
    }

    @JsonProperty("run-as")
    public StringValue getRunAs() {
        return runAs;
    }

    @JsonProperty("description")
    public StringValue getDescription() {
        return description;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact-class comparison prevents subclasses from matching. Two requests with the same
        // field null compare equal on that field.
        if (o == null || getClass() != o.getClass()) return false;
        MaintenanceJobUpdateRequest maintenanceJobUpdateRequest = (MaintenanceJobUpdateRequest) o;
        // Each field is compared through StringValue's own equals, so equality depends on how that
        // type defines it.
        return Objects.equals(newJobName, maintenanceJobUpdateRequest.newJobName) &&
                Objects.equals(scheduleExpression, maintenanceJobUpdateRequest.scheduleExpression) &&
                Objects.equals(scheduleTimeZoneId, maintenanceJobUpdateRequest.scheduleTimeZoneId) &&
                Objects.equals(targetObjectGroupName, maintenanceJobUpdateRequest.targetObjectGroupName) &&
                Objects.equals(runAs, maintenanceJobUpdateRequest.runAs) &&
                Objects.equals(description, maintenanceJobUpdateRequest.description);
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares. A request with every field null hashes
        // to 31 to the sixth power, 887503681.
        return Objects.hash(newJobName, scheduleExpression, scheduleTimeZoneId, targetObjectGroupName,
                runAs, description);
    }

    @Override
    public String toString() {
        // Each StringValue prints through its own toString, and a null field prints as 'null' in
        // quotes.
        return "MaintenanceJobUpdateRequest{" +
                "newJobName='" + newJobName + '\'' +
                ", scheduleExpression='" + scheduleExpression + '\'' +
                ", scheduleTimeZoneId='" + scheduleTimeZoneId + '\'' +
                ", targetObjectGroupName='" + targetObjectGroupName + '\'' +
                ", runAs='" + runAs + '\'' +
                ", description='" + description + '\'' +
                '}';
    }

    /**
     * Builder for {@link MaintenanceJobUpdateRequest}
     */
    public static class Builder {
        private StringValue newJobName;
        private StringValue scheduleExpression;
        private StringValue scheduleTimeZoneId;
        private StringValue targetObjectGroupName;
        private StringValue runAs;
        private StringValue description;

        /**
         * Private, so newBuilder is the only entry point.
         */
        private Builder() {}

        public Builder setNewJobName(StringValue newJobName) {
            this.newJobName = newJobName;
            return this;
        }

        public Builder setScheduleExpression(StringValue scheduleExpression) {
            this.scheduleExpression = scheduleExpression;
            return this;
        }

        public Builder setScheduleTimeZoneId(StringValue scheduleTimeZoneId) {
            this.scheduleTimeZoneId = scheduleTimeZoneId;
            return this;
        }

        public Builder setTargetObjectGroupName(StringValue targetObjectGroupName) {
            this.targetObjectGroupName = targetObjectGroupName;
            return this;
        }

        public Builder setRunAs(StringValue runAs) {
            this.runAs = runAs;
            return this;
        }

        public Builder setDescription(StringValue description) {
            this.description = description;
            return this;
        }

        /**
         * Fields whose setters were never called arrive as null, which is the same state a request
         * gets when their JSON key is absent.
         */
        public MaintenanceJobUpdateRequest build() {
            return new MaintenanceJobUpdateRequest(
                    newJobName,
                    scheduleExpression,
                    scheduleTimeZoneId,
                    targetObjectGroupName,
                    runAs,
                    description
            );
        }
    }
}
