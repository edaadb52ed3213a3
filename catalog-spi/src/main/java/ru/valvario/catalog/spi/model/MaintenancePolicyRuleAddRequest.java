/*
 * Carries what a client sends to add a rule to a maintenance policy: an operation configuration, a
 * trigger and a baseline mode, under the keys operation-config, trigger and baseline-mode. Jackson
 * builds it through the annotated constructor and writes it back through the getters with matching
 * keys, and the builder gives code the same path. The request holds no rule id; the rule info type
 * pairs one with these same three fields.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Objects;

@JsonTypeName("MaintenancePolicyRuleAddRequest")
public class MaintenancePolicyRuleAddRequest  {
  
  private final MaintenanceOperationConfig operationConfig;
  private final MaintenanceTrigger trigger;
  private final MaintenancePolicyRuleBaselineMode baselineMode;

  /**
   * Stores the three values as given. A key absent from the JSON yields null by default, and
   * nothing here rejects a request with all three missing.
   */
  @JsonCreator
  public MaintenancePolicyRuleAddRequest(
    @JsonProperty(value = "operation-config") MaintenanceOperationConfig operationConfig,
    @JsonProperty(value = "trigger") MaintenanceTrigger trigger,
    @JsonProperty(value = "baseline-mode") MaintenancePolicyRuleBaselineMode baselineMode
  ) {
    this.operationConfig = operationConfig;
    this.trigger = trigger;
    this.baselineMode = baselineMode;
  }

  public static Builder newBuilder() {
    return new Builder();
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
    MaintenancePolicyRuleAddRequest maintenancePolicyRuleAddRequest = (MaintenancePolicyRuleAddRequest) o;
    // Equality delegates to the equals of the nested config, trigger and mode types, so it runs
    // only as deep as those types make it.
    return Objects.equals(this.operationConfig, maintenancePolicyRuleAddRequest.operationConfig) && Objects.equals(this.trigger, maintenancePolicyRuleAddRequest.trigger) && Objects.equals(this.baselineMode, maintenancePolicyRuleAddRequest.baselineMode);
  }

  @Override
  public int hashCode() {
    return Objects.hash(operationConfig, trigger, baselineMode);
  }

  @Override
  public String toString() {
    // Each nested value prints through its own toString wrapped in quotes, and a null prints as
    // 'null'.
    return "MaintenancePolicyRuleAddRequest{" +
        "operationConfig='" + operationConfig + '\'' +
        ", trigger='" + trigger + '\'' +
        ", baselineMode='" + baselineMode + '\'' +
        '}';
  }

  /**
   * Setters overwrite and return this. build passes the current values and may be called more than
   * once.
   */
  public static class Builder {
    private MaintenanceOperationConfig operationConfig;

    private MaintenanceTrigger trigger;

    private MaintenancePolicyRuleBaselineMode baselineMode;

    private Builder() {}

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

    public MaintenancePolicyRuleAddRequest build() {
      return new MaintenancePolicyRuleAddRequest(operationConfig, trigger, baselineMode);
    }
  }
}
