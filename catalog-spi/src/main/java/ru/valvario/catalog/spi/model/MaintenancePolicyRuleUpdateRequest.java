/*
 * Carries what a client sends to change a maintenance policy rule. It holds the same operation
 * config, trigger and baseline mode as an add request, plus two Boolean flags under reset-baseline
 * and clear-pending-triggered. Jackson reads it through the annotated constructor and writes it
 * through the getters with matching hyphenated keys, and the builder reaches the same constructor
 * from code. No field is required or checked here, so any mix of nulls can arrive. This class
 * gives a null no meaning beyond storing it.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Objects;

@JsonTypeName("MaintenancePolicyRuleUpdateRequest")
public class MaintenancePolicyRuleUpdateRequest  {
  
  private final MaintenanceOperationConfig operationConfig;
  private final MaintenanceTrigger trigger;
  private final MaintenancePolicyRuleBaselineMode baselineMode;
  /**
   * Boxed, so it can be true, false or null. A missing reset-baseline key leaves null, which
   * equals and hashCode treat as different from false.
   */
  private final Boolean resetBaseline;
  /**
   * Boxed like resetBaseline, with the same three states when read from clear-pending-triggered.
   */
  private final Boolean clearPendingTriggered;

  /**
   * Jackson binds each parameter by key name, so the order of keys in the JSON does not matter;
   * absent keys give null by default.
   */
  @JsonCreator
  public MaintenancePolicyRuleUpdateRequest(
    @JsonProperty(value = "operation-config") MaintenanceOperationConfig operationConfig,
    @JsonProperty(value = "trigger") MaintenanceTrigger trigger,
    @JsonProperty(value = "baseline-mode") MaintenancePolicyRuleBaselineMode baselineMode,
    @JsonProperty(value = "reset-baseline") Boolean resetBaseline,
    @JsonProperty(value = "clear-pending-triggered") Boolean clearPendingTriggered
  ) {
    this.operationConfig = operationConfig;
    this.trigger = trigger;
    this.baselineMode = baselineMode;
    this.resetBaseline = resetBaseline;
    this.clearPendingTriggered = clearPendingTriggered;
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

  @JsonProperty(value = "reset-baseline")
  public Boolean getResetBaseline() {
    return resetBaseline;
  }

  @JsonProperty(value = "clear-pending-triggered")
  public Boolean getClearPendingTriggered() {
    return clearPendingTriggered;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    MaintenancePolicyRuleUpdateRequest maintenancePolicyRuleUpdateRequest = (MaintenancePolicyRuleUpdateRequest) o;
    // All five fields take part, so two requests that differ only in one flag being null rather
    // than false are unequal.
    return Objects.equals(this.operationConfig, maintenancePolicyRuleUpdateRequest.operationConfig) && Objects.equals(this.trigger, maintenancePolicyRuleUpdateRequest.trigger) && Objects.equals(this.baselineMode, maintenancePolicyRuleUpdateRequest.baselineMode) && Objects.equals(this.resetBaseline, maintenancePolicyRuleUpdateRequest.resetBaseline) && Objects.equals(this.clearPendingTriggered, maintenancePolicyRuleUpdateRequest.clearPendingTriggered);
  }

  @Override
  public int hashCode() {
    // Hashes the same five fields as equals. A null flag contributes zero, while a set flag
    // contributes its Boolean hash.
    return Objects.hash(operationConfig, trigger, baselineMode, resetBaseline, clearPendingTriggered);
  }

  @Override
  public String toString() {
    // Flags print quoted: a request with only the reset flag set prints resetBaseline='true',
    // clearPendingTriggered='null'.
    return "MaintenancePolicyRuleUpdateRequest{" +
        "operationConfig='" + operationConfig + '\'' +
        ", trigger='" + trigger + '\'' +
        ", baselineMode='" + baselineMode + '\'' +
        ", resetBaseline='" + resetBaseline + '\'' +
        ", clearPendingTriggered='" + clearPendingTriggered + '\'' +
        '}';
  }

  /**
   * Builder fields start null, so a request built with only setResetBaseline(true) has a null
   * config, trigger, mode and clear flag.
   */
  public static class Builder {
    private MaintenanceOperationConfig operationConfig;

    private MaintenanceTrigger trigger;

    private MaintenancePolicyRuleBaselineMode baselineMode;

    private Boolean resetBaseline;

    private Boolean clearPendingTriggered;

    /**
     * Private, so newBuilder is the only entry point.
     */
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

    public Builder setResetBaseline(Boolean resetBaseline) {
      this.resetBaseline = resetBaseline;
      return this;
    }

    public Builder setClearPendingTriggered(Boolean clearPendingTriggered) {
      this.clearPendingTriggered = clearPendingTriggered;
      return this;
    }

    public MaintenancePolicyRuleUpdateRequest build() {
      return new MaintenancePolicyRuleUpdateRequest(operationConfig, trigger, baselineMode, resetBaseline, clearPendingTriggered);
    }
  }
}
