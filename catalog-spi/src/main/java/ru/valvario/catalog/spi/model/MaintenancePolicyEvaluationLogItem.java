/*
 * Holds one entry of a maintenance policy evaluation log: the evaluation, policy and policy rule
 * identifiers, the object, trigger and trigger result, three counters named actual, and the
 * maintenance operation it triggered plus a hidden flag. Jackson builds it through the annotated
 * constructor and writes it through getters with the same kebab-case keys, nesting the full
 * MaintenanceOperationInfo JSON under triggered-operation. The Builder collects the eleven values
 * and passes them to that constructor. equals, hashCode and toString reach into nested objects
 * through those objects' own methods.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Objects;
import java.util.UUID;

@JsonTypeName(value = "MaintenancePolicyEvaluationLogItem")
public class MaintenancePolicyEvaluationLogItem {

  private final UUID evaluationId;
  private final String policyName;
  private final UUID policyRuleId;
  private final ObjectGroupObjectInfo object;
  private final MaintenanceTriggerEvaluationResult result;
  private final MaintenanceTrigger trigger;
  /**
   * The three actual counters are boxed Longs and may be null; this class fixes no unit for them
   * and does not check that they are non-negative.
   */
  private final Long actualCommitsAdded;
  private final Long actualBytesAdded;
  private final Long actualTimeElapsed;
  /**
   * Nested operation record, which may be null; when present, all fifteen of its fields take part
   * in this item's equals and hashCode.
   */
  private final MaintenanceOperationInfo triggeredOperation;
  /**
   * Kept separately from triggeredOperation with no rule linking the two, so the flag can be set
   * whether or not an operation is present, and null counts as different from false in equals.
   */
  private final Boolean triggeredOperationHidden;

  /**
   * Jackson binds each kebab-case key to its parameter, and by default keys missing from the JSON
   * arrive as null; the Builder calls this same constructor.
   */
  @JsonCreator
  public MaintenancePolicyEvaluationLogItem(@JsonProperty(value = "evaluation-id")
      UUID evaluationId,
      @JsonProperty(value = "policy-name") String policyName,
      @JsonProperty(value = "policy-rule-id") UUID policyRuleId,
      @JsonProperty(value = "object") ObjectGroupObjectInfo object,
      @JsonProperty(value = "result") MaintenanceTriggerEvaluationResult result,
      @JsonProperty(value = "trigger") MaintenanceTrigger trigger,
      @JsonProperty(value = "actual-commits-added") Long actualCommitsAdded,
      @JsonProperty(value = "actual-bytes-added") Long actualBytesAdded,
      @JsonProperty(value = "actual-time-elapsed") Long actualTimeElapsed,
      @JsonProperty(value = "triggered-operation") MaintenanceOperationInfo triggeredOperation,
      @JsonProperty(value = "triggered-operation-hidden") Boolean triggeredOperationHidden) {
    this.evaluationId = evaluationId;
    this.policyName = policyName;
    this.policyRuleId = policyRuleId;
    this.object = object;
    this.result = result;
    this.trigger = trigger;
    this.actualCommitsAdded = actualCommitsAdded;
    this.actualBytesAdded = actualBytesAdded;
    this.actualTimeElapsed = actualTimeElapsed;
    this.triggeredOperation = triggeredOperation;
    this.triggeredOperationHidden = triggeredOperationHidden;
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  @JsonProperty(value = "evaluation-id")
  public UUID getEvaluationId() {
    return evaluationId;
  }

  @JsonProperty(value = "policy-name")
  public String getPolicyName() {
    return policyName;
  }

  @JsonProperty(value = "policy-rule-id")
  public UUID getPolicyRuleId() {
    return policyRuleId;
  }

  @JsonProperty(value = "object")
  public ObjectGroupObjectInfo getObject() {
    return object;
  }

  @JsonProperty(value = "result")
  public MaintenanceTriggerEvaluationResult getResult() {
    return result;
  }

  @JsonProperty(value = "trigger")
  public MaintenanceTrigger getTrigger() {
    return trigger;
  }

  @JsonProperty(value = "actual-commits-added")
  public Long getActualCommitsAdded() {
    return actualCommitsAdded;
  }

  @JsonProperty(value = "actual-bytes-added")
  public Long getActualBytesAdded() {
    return actualBytesAdded;
  }

  @JsonProperty(value = "actual-time-elapsed")
  public Long getActualTimeElapsed() {
    return actualTimeElapsed;
  }

  @JsonProperty(value = "triggered-operation")
  public MaintenanceOperationInfo getTriggeredOperation() {
    return triggeredOperation;
  }

  @JsonProperty(value = "triggered-operation-hidden")
  public Boolean getTriggeredOperationHidden() {
    return triggeredOperationHidden;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    // Exact class comparison, so subclass instances never compare equal to this class.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    final MaintenancePolicyEvaluationLogItem maintenancePolicyEvaluationLogItem = (MaintenancePolicyEvaluationLogItem) o;
    // Each field is compared with Objects.equals, and object, result, trigger and
    // triggeredOperation use their own equals, so two items that differ only inside the nested
    // operation's result map are unequal.
    return Objects.equals(evaluationId, maintenancePolicyEvaluationLogItem.evaluationId) &&
        Objects.equals(policyName, maintenancePolicyEvaluationLogItem.policyName) &&
        Objects.equals(policyRuleId, maintenancePolicyEvaluationLogItem.policyRuleId) &&
        Objects.equals(object, maintenancePolicyEvaluationLogItem.object) &&
        Objects.equals(result, maintenancePolicyEvaluationLogItem.result) &&
        Objects.equals(trigger, maintenancePolicyEvaluationLogItem.trigger) &&
        Objects.equals(actualCommitsAdded, maintenancePolicyEvaluationLogItem.actualCommitsAdded) &&
        Objects.equals(actualBytesAdded, maintenancePolicyEvaluationLogItem.actualBytesAdded) &&
        Objects.equals(actualTimeElapsed, maintenancePolicyEvaluationLogItem.actualTimeElapsed) &&
        Objects.equals(triggeredOperation, maintenancePolicyEvaluationLogItem.triggeredOperation) &&
        Objects.equals(triggeredOperationHidden,maintenancePolicyEvaluationLogItem.triggeredOperationHidden);
  }

  @Override
  public int hashCode() {
    // Hashes the same eleven fields that equals compares, so equal items get equal hashes; a null
    // field contributes 0, and triggeredOperation contributes its own fifteen-field hash.
    return Objects.hash(evaluationId, policyName, policyRuleId, object, result,
        trigger, actualCommitsAdded, actualBytesAdded, actualTimeElapsed, triggeredOperation, triggeredOperationHidden);
  }

  @Override
  public String toString() {
    // The nested operation prints through its own toString inside the quotes, as
    // triggeredOperation='MaintenanceOperationInfo{...}', and a null field prints as 'null'.
    return "MaintenancePolicyEvaluationLogItem{" +
        "evaluationId='" + evaluationId + '\'' +
        ", policyName='" + policyName + '\'' +
        ", policyRuleId='" + policyRuleId + '\'' +
        ", object='" + object + '\'' +
        ", result='" + result + '\'' +
        ", trigger='" + trigger + '\'' +
        ", actualCommitsAdded='" + actualCommitsAdded + '\'' +
        ", actualBytesAdded='" + actualBytesAdded + '\'' +
        ", actualTimeElapsed='" + actualTimeElapsed + '\'' +
        ", triggeredOperation='" + triggeredOperation + '\'' +
        ", triggeredOperationHidden='" + triggeredOperationHidden + '\'' +
        '}';
  }

  /**
   * Mutable builder with the same eleven fields, all null until set; each setter returns this and
   * may be called in any order.
   */
  public static class Builder {

    private UUID evaluationId;
    private String policyName;
    private UUID policyRuleId;
    private ObjectGroupObjectInfo object;
    private MaintenanceTriggerEvaluationResult result;
    private MaintenanceTrigger trigger;
    private Long actualCommitsAdded;
    private Long actualBytesAdded;
    private Long actualTimeElapsed;
    private MaintenanceOperationInfo triggeredOperation;
    private Boolean triggeredOperationHidden;

    private Builder() {
    }

    public Builder setEvaluationId(final UUID evaluationId) {
      this.evaluationId = evaluationId;
      return this;
    }

    public Builder setPolicyName(final String policyName) {
      this.policyName = policyName;
      return this;
    }

    public Builder setPolicyRuleId(final UUID policyRuleId) {
      this.policyRuleId = policyRuleId;
      return this;
    }

    public Builder setObject(final ObjectGroupObjectInfo object) {
      this.object = object;
      return this;
    }

    public Builder setResult(final MaintenanceTriggerEvaluationResult result) {
      this.result = result;
      return this;
    }

    public Builder setTrigger(final MaintenanceTrigger trigger) {
      this.trigger = trigger;
      return this;
    }

    public Builder setActualCommitsAdded(final Long actualCommitsAdded) {
      this.actualCommitsAdded = actualCommitsAdded;
      return this;
    }

    public Builder setActualBytesAdded(final Long actualBytesAdded) {
      this.actualBytesAdded = actualBytesAdded;
      return this;
    }

    public Builder setActualTimeElapsed(final Long actualTimeElapsed) {
      this.actualTimeElapsed = actualTimeElapsed;
      return this;
    }

    public Builder setTriggeredOperation(final MaintenanceOperationInfo triggeredOperation) {
      this.triggeredOperation = triggeredOperation;
      return this;
    }

    public Builder setTriggeredOperationHidden(final Boolean triggeredOperationHidden) {
      this.triggeredOperationHidden = triggeredOperationHidden;
      return this;
    }

    /**
     * Each call creates a new item from the current builder values; nested objects are passed by
     * reference, not copied.
     */
    public MaintenancePolicyEvaluationLogItem build() {
      return new MaintenancePolicyEvaluationLogItem(evaluationId, policyName, policyRuleId, object,
          result, trigger, actualCommitsAdded, actualBytesAdded,
          actualTimeElapsed, triggeredOperation, triggeredOperationHidden);
    }
  }
}
