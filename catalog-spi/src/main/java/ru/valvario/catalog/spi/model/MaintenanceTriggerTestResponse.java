/*
 * Immutable response value carrying a MaintenanceTrigger, a boxed guard-passed flag, three
 * measured Long amounts, an evaluation result and an error text. Jackson maps it to and from the
 * keys trigger, guard-passed, actual-commits-added, actual-bytes-added, actual-time-elapsed,
 * result and error through the annotated constructor and getters. The builder collects values
 * through chained setters and hands them unchanged to that constructor in build(). Nothing ties
 * the fields together: the constructor accepts any mix of nulls, so a response may carry both a
 * result and an error, or neither, and readers must check each field on its own.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Objects;

@JsonTypeName("MaintenanceTriggerTestResponse")
public class MaintenanceTriggerTestResponse {

    private final MaintenanceTrigger trigger;

    /**
     * Boxed, so it may be null as well as true or false, for example when the key is absent from
     * the JSON being read.
     */
    private final Boolean guardPassed;

    /**
     * Uses the actual- prefix in both Java and JSON, unlike the guard's commits-added, bytes-added
     * and time-elapsed keys, so JSON written for a guard does not fill these fields.
     */
    private final Long actualCommitsAdded;

    private final Long actualBytesAdded;

    private final Long actualTimeElapsed;

    /**
     * Stored by reference and compared through its own equals in equals below.
     */
    private final MaintenanceTriggerEvaluationResult result;

    /**
     * Plain text stored as given; null and the empty string are both accepted and count as
     * different values in equals.
     */
    private final String error;

    @JsonCreator
    public MaintenanceTriggerTestResponse(
            @JsonProperty("trigger") MaintenanceTrigger trigger,
            @JsonProperty("guard-passed") Boolean guardPassed,
            @JsonProperty("actual-commits-added") Long actualCommitsAdded,
            @JsonProperty("actual-bytes-added") Long actualBytesAdded,
            @JsonProperty("actual-time-elapsed") Long actualTimeElapsed,
            @JsonProperty("result") MaintenanceTriggerEvaluationResult result,
            @JsonProperty("error") String error
    ) {
        this.trigger = trigger;
        this.guardPassed = guardPassed;
        this.actualCommitsAdded = actualCommitsAdded;
        this.actualBytesAdded = actualBytesAdded;
        this.actualTimeElapsed = actualTimeElapsed;
        this.result = result;
        this.error = error;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @JsonProperty("trigger")
    public MaintenanceTrigger getTrigger() {
        return trigger;
    }

    @JsonProperty("guard-passed")
    public Boolean getGuardPassed() {
        return guardPassed;
    }

    @JsonProperty("actual-commits-added")
    public Long getActualCommitsAdded() {
        return actualCommitsAdded;
    }

    @JsonProperty("actual-bytes-added")
    public Long getActualBytesAdded() {
        return actualBytesAdded;
    }

    @JsonProperty("actual-time-elapsed")
    public Long getActualTimeElapsed() {
        return actualTimeElapsed;
    }

    @JsonProperty("result")
    public MaintenanceTriggerEvaluationResult getResult() {
        return result;
    }

    @JsonProperty("error")
    public String getError() {
        return error;
    }

    /**
     * Compares all seven fields with Objects.equals in declaration order, stopping at the first
     * mismatch; the getClass comparison means subclass instances never match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        MaintenanceTriggerTestResponse maintenanceTriggerTestResponse = (MaintenanceTriggerTestResponse) o;
        return Objects.equals(trigger, maintenanceTriggerTestResponse.trigger) &&
                Objects.equals(guardPassed, maintenanceTriggerTestResponse.guardPassed) &&
                Objects.equals(actualCommitsAdded, maintenanceTriggerTestResponse.actualCommitsAdded) &&
                Objects.equals(actualBytesAdded, maintenanceTriggerTestResponse.actualBytesAdded) &&
                Objects.equals(actualTimeElapsed, maintenanceTriggerTestResponse.actualTimeElapsed) &&
                Objects.equals(result, maintenanceTriggerTestResponse.result) &&
                Objects.equals(error, maintenanceTriggerTestResponse.error);
    }

    /**
     * Objects.hash over the same seven fields keeps it consistent with equals; each null
     * contributes 0, so an all-null response hashes to 31 to the seventh power, 27512614111, which
     * wraps in int arithmetic to 1742810335.
     */
    @Override
    public int hashCode() {
        return Objects.hash(trigger, guardPassed, actualCommitsAdded, actualBytesAdded, actualTimeElapsed, result, error);
    }

    @Override
    public String toString() {
        return "MaintenanceTriggerTestResponse{" +
                "trigger='" + trigger + '\'' +
                ", guardPassed='" + guardPassed + '\'' +
                ", actualCommitsAdded='" + actualCommitsAdded + '\'' +
                ", actualBytesAdded='" + actualBytesAdded + '\'' +
                ", actualTimeElapsed='" + actualTimeElapsed + '\'' +
                ", result='" + result + '\'' +
                ", error='" + error + '\'' +
                '}';
    }

    /**
     * Starts with every field null, so build() with no setters called gives an all-null response;
     * each build() makes a new immutable instance from the current values.
     */
    public static class Builder {

        private MaintenanceTrigger trigger;
        private Boolean guardPassed;
        private Long actualCommitsAdded;
        private Long actualBytesAdded;
        private Long actualTimeElapsed;
        private MaintenanceTriggerEvaluationResult result;
        private String error;

        private Builder() {
        }

        public Builder setTrigger(MaintenanceTrigger trigger) {
            this.trigger = trigger;
            return this;
        }

        public Builder setGuardPassed(Boolean guardPassed) {
            this.guardPassed = guardPassed;
            return this;
        }

        public Builder setActualCommitsAdded(Long actualCommitsAdded) {
            this.actualCommitsAdded = actualCommitsAdded;
            return this;
        }

        public Builder setActualBytesAdded(Long actualBytesAdded) {
            this.actualBytesAdded = actualBytesAdded;
            return this;
        }

        public Builder setActualTimeElapsed(Long actualTimeElapsed) {
            this.actualTimeElapsed = actualTimeElapsed;
            return this;
        }

        public Builder setResult(MaintenanceTriggerEvaluationResult result) {
            this.result = result;
            return this;
        }

        public Builder setError(String error) {
            this.error = error;
            return this;
        }

        public MaintenanceTriggerTestResponse build() {
            return new MaintenanceTriggerTestResponse(
                    this.trigger,
                    this.guardPassed,
                    this.actualCommitsAdded,
                    this.actualBytesAdded,
                    this.actualTimeElapsed,
                    this.result,
                    this.error
            );
        }
    }
}
