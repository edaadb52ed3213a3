/*
 * Immutable value of three optional Long amounts, read and written by Jackson under the keys
 * commits-added, bytes-added and time-elapsed through the annotated constructor and getters. A key
 * missing from input leaves its field null. Code can also build one with newBuilder(), chained
 * setters and build(), which pass the values unchanged to the same constructor.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Objects;

@JsonTypeName("MaintenanceTriggerGuard")
public class MaintenanceTriggerGuard {

    /**
     * Boxed, so null is possible; nothing here rejects null or negative values, so callers that
     * unbox must check first.
     */
    private final Long commitsAdded;

    private final Long bytesAdded;

    private final Long timeElapsed;

    @JsonCreator
    public MaintenanceTriggerGuard(
            @JsonProperty("commits-added") Long commitsAdded,
            @JsonProperty("bytes-added") Long bytesAdded,
            @JsonProperty("time-elapsed") Long timeElapsed
    ) {
        this.commitsAdded = commitsAdded;
        this.bytesAdded = bytesAdded;
        this.timeElapsed = timeElapsed;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @JsonProperty("commits-added")
    public Long getCommitsAdded() {
        return commitsAdded;
    }

    @JsonProperty("bytes-added")
    public Long getBytesAdded() {
        return bytesAdded;
    }

    @JsonProperty("time-elapsed")
    public Long getTimeElapsed() {
        return timeElapsed;
    }

    /**
     * Uses getClass rather than instanceof, so a subclass instance never equals a plain guard;
     * Long fields compare by value, so two guards with 5L commits and nulls elsewhere are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        MaintenanceTriggerGuard maintenanceTriggerGuard = (MaintenanceTriggerGuard) o;
        return Objects.equals(commitsAdded, maintenanceTriggerGuard.commitsAdded) &&
                Objects.equals(bytesAdded, maintenanceTriggerGuard.bytesAdded) &&
                Objects.equals(timeElapsed, maintenanceTriggerGuard.timeElapsed);
    }

    /**
     * Consistent with equals; a null field contributes 0, so commits 5 with the others null hashes
     * to ((31 + 5) * 31) * 31 = 34596.
     */
    @Override
    public int hashCode() {
        return Objects.hash(commitsAdded, bytesAdded, timeElapsed);
    }

    @Override
    public String toString() {
        return "MaintenanceTriggerGuard{" +
                "commitsAdded='" + commitsAdded + '\'' +
                ", bytesAdded='" + bytesAdded + '\'' +
                ", timeElapsed='" + timeElapsed + '\'' +
                '}';
    }

    /**
     * Fields start null; each build() copies the current values into a new guard, so later setter
     * calls leave guards already built unchanged.
     */
    public static class Builder {

        private Long commitsAdded;
        private Long bytesAdded;
        private Long timeElapsed;

        private Builder() {
        }

        public Builder setCommitsAdded(Long commitsAdded) {
            this.commitsAdded = commitsAdded;
            return this;
        }

        public Builder setBytesAdded(Long bytesAdded) {
            this.bytesAdded = bytesAdded;
            return this;
        }

        public Builder setTimeElapsed(Long timeElapsed) {
            this.timeElapsed = timeElapsed;
            return this;
        }

        public MaintenanceTriggerGuard build() {
            return new MaintenanceTriggerGuard(
                    this.commitsAdded,
                    this.bytesAdded,
                    this.timeElapsed
            );
        }
    }
}
