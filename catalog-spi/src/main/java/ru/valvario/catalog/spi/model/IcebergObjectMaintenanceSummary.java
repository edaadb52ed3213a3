/*
 * Summarises maintenance for one Iceberg object: a list of object-group strings, the policy rules
 * that apply and a flag for whether policies are hidden. Jackson maps the keys object-groups,
 * applicable-rules and policies-hidden to the constructor and writes them back through the
 * getters. Java code uses newBuilder() and build(). Each rule is an
 * IcebergObjectApplicableMaintenancePolicyRuleInfo, so comparing two summaries compares their
 * rules pairwise.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.List;
import java.util.Objects;

@JsonTypeName("IcebergObjectMaintenanceSummary")
public class IcebergObjectMaintenanceSummary {
    private final List<String> objectGroups;
    private final List<IcebergObjectApplicableMaintenancePolicyRuleInfo> applicableRules;
    /**
     * The field is a boxed Boolean, so it has three states: true, false, and null when the key is
     * absent or was never set.
     */
    private final Boolean policiesHidden;

    @JsonCreator
    public IcebergObjectMaintenanceSummary(
            @JsonProperty("object-groups") List<String> objectGroups,
            @JsonProperty("applicable-rules") List<IcebergObjectApplicableMaintenancePolicyRuleInfo> applicableRules,
            @JsonProperty("policies-hidden") Boolean policiesHidden
    ) {
        this.objectGroups = objectGroups;
        this.applicableRules = applicableRules;
        // Both lists are kept by reference, not copied, so later edits by the caller change this
        // summary's equality and hash.
        this.policiesHidden = policiesHidden;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @JsonProperty("object-groups")
    public List<String> getObjectGroups() {
        return objectGroups;
    }

    @JsonProperty("applicable-rules")
    public List<IcebergObjectApplicableMaintenancePolicyRuleInfo> getApplicableRules() {
        return applicableRules;
    }

    @JsonProperty("policies-hidden")
    public Boolean getPoliciesHidden() {
        // Returns the boxed value as stored; a caller that writes if (summary.getPoliciesHidden())
        // gets a NullPointerException when the value is null.
        return policiesHidden;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || getClass() != object.getClass()) {
            return false;
        }
        IcebergObjectMaintenanceSummary that = (IcebergObjectMaintenanceSummary) object;
        // Lists compare pairwise in order, so the same rules in a different order make two
        // summaries unequal, and null never equals an empty list.
        return Objects.equals(this.objectGroups, that.objectGroups) && Objects.equals(this.applicableRules, that.applicableRules) && Objects.equals(this.policiesHidden, that.policiesHidden);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal summaries hash alike.
        return Objects.hash(objectGroups, applicableRules, policiesHidden);
    }

    @Override
    public String toString() {
        return "IcebergObjectMaintenanceSummary{" + "objectGroups='" + objectGroups + "', applicableRules='" + applicableRules + "', policiesHidden='" + policiesHidden + "'}";
    }

    /**
     * Each build() creates a new summary from the current values; fields never set stay null, and
     * every summary built shares the same list references.
     */
    public static class Builder {
        private List<String> objectGroups;
        private List<IcebergObjectApplicableMaintenancePolicyRuleInfo> applicableRules;
        private Boolean policiesHidden;

        /**
         * The constructor is private, so newBuilder() is the only entry point.
         */
        private Builder() {
        }

        public Builder setObjectGroups(List<String> objectGroups) {
            this.objectGroups = objectGroups;
            return this;
        }

        public Builder setApplicableRules(List<IcebergObjectApplicableMaintenancePolicyRuleInfo> applicableRules) {
            this.applicableRules = applicableRules;
            return this;
        }

        public Builder setPoliciesHidden(Boolean policiesHidden) {
            this.policiesHidden = policiesHidden;
            return this;
        }

        public IcebergObjectMaintenanceSummary build() {
            return new IcebergObjectMaintenanceSummary(objectGroups, applicableRules, policiesHidden);
        }
    }
}
