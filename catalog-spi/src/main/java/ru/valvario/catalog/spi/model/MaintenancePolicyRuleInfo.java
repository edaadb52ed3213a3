/*
 * Describes one stored rule of a maintenance policy: its UUID plus the same operation config,
 * trigger and baseline mode that an add request carries. Jackson maps it to and from JSON under
 * rule-id, operation-config, trigger and baseline-mode, reading through the annotated constructor
 * and writing through the getters. The builder gives code the same constructor path. The fields
 * cannot be reassigned once set, though the nested objects are whatever was passed in.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Objects;
import java.util.UUID;

@JsonTypeName("MaintenancePolicyRuleInfo")
public class MaintenancePolicyRuleInfo  {
  
  /**
   * Jackson reads and writes a UUID in its standard hyphenated text form, and a malformed string
   * fails deserialization rather than leaving null.
   */
  private final UUID ruleId;
  private final MaintenanceOperationConfig operationConfig;
  private final MaintenanceTrigger trigger;
  private final MaintenancePolicyRuleBaselineMode baselineMode;

  /**
   * Values are stored as passed, without checks. An absent rule-id yields null by default, so two
   * rules with no id and equal contents compare equal.
   */
  @JsonCreator
  public MaintenancePolicyRuleInfo(
    @JsonProperty(value = "rule-id") UUID ruleId,
    @JsonProperty(value = "operation-config") MaintenanceOperationConfig operationConfig,
    @JsonProperty(value = "trigger") MaintenanceTrigger trigger,
    @JsonProperty(value = "baseline-mode") MaintenancePolicyRuleBaselineMode baselineMode
  ) {
    this.ruleId = ruleId;
    this.operationConfig = operationConfig;
    this.trigger = trigger;
    this.baselineMode = baselineMode;
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  @JsonProperty(value = "rule-id")
  public UUID getRuleId() {
    return ruleId;
  }

  @JsonProperty(value = "operation-config")
  public MaintenanceOperationConfig getOperationConfig() {
    return operationConfig;
  }

  @JsonProperty(value = "trigger")
  public MaintenanceTrigger getTrigger() {
    return trigger;
  }

  @JsonProperty(value = "baseline-mode")
  public MaintenancePolicyRuleBaselineMode getBaselineMode() {
    return baselineMode;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    MaintenancePolicyRuleInfo maintenancePolicyRuleInfo = (MaintenancePolicyRuleInfo) o;
    // The rule id is compared along with the contents, so two rules with identical settings but
    // different ids are not equal.
    return Objects.equals(this.ruleId, maintenancePolicyRuleInfo.ruleId) && Objects.equals(this.operationConfig, maintenancePolicyRuleInfo.operationConfig) && Objects.equals(this.trigger, maintenancePolicyRuleInfo.trigger) && Objects.equals(this.baselineMode, maintenancePolicyRuleInfo.baselineMode);
  }

  @Override
  public int hashCode() {
    // Hashes the same four fields that equals compares, so equal objects always produce the same
    // hash.
    return Objects.hash(ruleId, operationConfig, trigger, baselineMode);
  }

  @Override
  public String toString() {
    return "MaintenancePolicyRuleInfo{" +
        "ruleId='" + ruleId + '\'' +
        ", operationConfig='" + operationConfig + '\'' +
        ", trigger='" + trigger + '\'' +
        ", baselineMode='" + baselineMode + '\'' +
        '}';
  }

  /**
   * Builder fields start null; setters chain, and the last call for a field wins.
   */
  public static class Builder {
    private UUID ruleId;

    private MaintenanceOperationConfig operationConfig;

    private MaintenanceTrigger trigger;

    private MaintenancePolicyRuleBaselineMode baselineMode;

    private Builder() {}

    public Builder setRuleId(UUID ruleId) {
      this.ruleId = ruleId;
      return this;
    }

    public Builder setOperationConfig(MaintenanceOperationConfig operationConfig) {
      this.operationConfig = operationConfig;
      return this;
    }

    public Builder setTrigger(MaintenanceTrigger trigger) {
      this.trigger = trigger;
      return this;
    }

    public Builder setBaselineMode(MaintenancePolicyRuleBaselineMode baselineMode) {
      this.baselineMode = baselineMode;
      return this;
    }

    public MaintenancePolicyRuleInfo build() {
      return new MaintenancePolicyRuleInfo(ruleId, operationConfig, trigger, baselineMode);
    }
  }
}
