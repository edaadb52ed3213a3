/*
 * Describes one maintenance policy rule that applies to an Iceberg object: the policy name, the
 * rule's UUID, an operation name and a MaintenanceTrigger. Jackson reads it through the annotated
 * constructor with hyphenated keys and writes it back through the matching getters. Java code uses
 * newBuilder(), the setters and build(). IcebergObjectMaintenanceSummary holds lists of these, so
 * its equality depends on this class's equals.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Objects;
import java.util.UUID;

@JsonTypeName("IcebergObjectApplicableMaintenancePolicyRuleInfo")
public class IcebergObjectApplicableMaintenancePolicyRuleInfo {
    private final String policyName;
    /**
     * Jackson turns the rule-id text into a UUID when reading and writes it back in the standard
     * 36-character hyphenated form; text that is not a valid UUID makes deserialization fail.
     */
    private final UUID ruleId;
    private final String operationName;
    /**
     * Because the type is MaintenanceTrigger, equality and hashing here depend on that type's own
     * equals and hashCode.
     */
    private final MaintenanceTrigger trigger;

    @JsonCreator
    public IcebergObjectApplicableMaintenancePolicyRuleInfo(
            @JsonProperty("policy-name") String policyName,
            @JsonProperty("rule-id") UUID ruleId,
            @JsonProperty("operation-name") String operationName,
            @JsonProperty("trigger") MaintenanceTrigger trigger
    ) {
        this.policyName = policyName;
        this.ruleId = ruleId;
        this.operationName = operationName;
        this.trigger = trigger;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @JsonProperty("policy-name")
    public String getPolicyName() {
        return policyName;
    }

    @JsonProperty("rule-id")
    public UUID getRuleId() {
        return ruleId;
    }

    @JsonProperty("operation-name")
    public String getOperationName() {
        return operationName;
    }

    @JsonProperty("trigger")
    public MaintenanceTrigger getTrigger() {
        return trigger;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        // The getClass() check means a subclass instance never equals an instance of this class.
        if (object == null || getClass() != object.getClass()) {
            return false;
        }
        IcebergObjectApplicableMaintenancePolicyRuleInfo that = (IcebergObjectApplicableMaintenancePolicyRuleInfo) object;
        // Compares all four fields with null-safe Objects.equals; UUIDs compare by their 128-bit
        // value, so two UUIDs parsed from the same text are equal.
        return Objects.equals(this.policyName, that.policyName) && Objects.equals(this.ruleId, that.ruleId) && Objects.equals(this.operationName, that.operationName) && Objects.equals(this.trigger, that.trigger);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal rules hash alike.
        return Objects.hash(policyName, ruleId, operationName, trigger);
    }

    @Override
    public String toString() {
        // ruleId prints in its 36-character text form inside quotes, or as 'null' when it was
        // never set.
        return "IcebergObjectApplicableMaintenancePolicyRuleInfo{" + "policyName='" + policyName + "', ruleId='" + ruleId + "', operationName='" + operationName + "', trigger='" + trigger + "'}";
    }

    /**
     * Each build() creates a new instance from the current values, and fields never set stay null.
     */
    public static class Builder {
        private String policyName;
        private UUID ruleId;
        private String operationName;
        private MaintenanceTrigger trigger;

        /**
         * The constructor is private, so newBuilder() is the only way to get a builder.
         */
        private Builder() {
        }

        public Builder setPolicyName(String policyName) {
            this.policyName = policyName;
            return this;
        }

        public Builder setRuleId(UUID ruleId) {
            this.ruleId = ruleId;
            return this;
        }

        public Builder setOperationName(String operationName) {
            this.operationName = operationName;
            return this;
        }

        public Builder setTrigger(MaintenanceTrigger trigger) {
            this.trigger = trigger;
            return this;
        }

        public IcebergObjectApplicableMaintenancePolicyRuleInfo build() {
            return new IcebergObjectApplicableMaintenancePolicyRuleInfo(policyName, ruleId, operationName, trigger);
        }
    }
}
