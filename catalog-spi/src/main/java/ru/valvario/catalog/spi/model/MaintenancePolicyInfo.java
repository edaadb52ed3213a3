/*
 * Holds a summary of one maintenance policy that Jackson maps to and from JSON with hyphenated
 * keys such as policy-name and rules-count. Deserialization goes through the annotated constructor
 * and serialization through the annotated getters. Both use the same key names, so a round trip
 * keeps every field. Code can instead build an instance with newBuilder, the setters and build,
 * which end in the same constructor. No field is checked or defaulted anywhere, so any of them may
 * be null.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Objects;

@JsonTypeName("MaintenancePolicyInfo")
public class MaintenancePolicyInfo  {
  
  private final String policyName;
  private final String targetObjectGroupName;
  private final String owner;
  private final String runAs;
  private final String description;
  /**
   * Boxed, so a missing active key stays null rather than becoming false; equals treats null, true
   * and false as three distinct states.
   */
  private final Boolean active;
  /**
   * Boxed like active, so a missing rules-count key leaves null, not zero; nothing here checks the
   * sign of the value.
   */
  private final Integer rulesCount;
  private final MaintenancePolicyWindow window;

  /**
   * Jackson binds each parameter by key name, so the order of keys in the JSON does not matter. An
   * absent key gives null by default, and every value is stored unchanged.
   */
  @JsonCreator
  public MaintenancePolicyInfo(
    @JsonProperty(value = "policy-name") String policyName,
    @JsonProperty(value = "target-object-group-name") String targetObjectGroupName,
    @JsonProperty(value = "owner") String owner,
    @JsonProperty(value = "run-as") String runAs,
    @JsonProperty(value = "description") String description,
    @JsonProperty(value = "active") Boolean active,
    @JsonProperty(value = "rules-count") Integer rulesCount,
    @JsonProperty(value = "window") MaintenancePolicyWindow window
  ) {
    this.policyName = policyName;
    this.targetObjectGroupName = targetObjectGroupName;
    this.owner = owner;
    this.runAs = runAs;
    this.description = description;
    this.active = active;
    this.rulesCount = rulesCount;
    this.window = window;
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  /**
   * Each getter carries the same key as its constructor parameter, so serialized output can be
   * read back by the constructor.
   */
  @JsonProperty(value = "policy-name")
  public String getPolicyName() {
    return policyName;
  }

  @JsonProperty(value = "target-object-group-name")
  public String getTargetObjectGroupName() {
    return targetObjectGroupName;
  }

  @JsonProperty(value = "owner")
  public String getOwner() {
    return owner;
  }

  @JsonProperty(value = "run-as")
  public String getRunAs() {
    return runAs;
  }

  @JsonProperty(value = "description")
  public String getDescription() {
    return description;
  }

  @JsonProperty(value = "active")
  public Boolean getActive() {
    return active;
  }

  @JsonProperty(value = "rules-count")
  public Integer getRulesCount() {
    return rulesCount;
  }

  @JsonProperty(value = "window")
  public MaintenancePolicyWindow getWindow() {
    return window;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Comparing exact classes means a subclass instance never equals a plain one, even when all
    // field values match.
    if (o == null || getClass() != o.getClass()) return false;
    MaintenancePolicyInfo maintenancePolicyInfo = (MaintenancePolicyInfo) o;
    // Objects.equals treats two nulls as equal, so two instances with every field unset compare
    // equal.
    return Objects.equals(this.policyName, maintenancePolicyInfo.policyName) && Objects.equals(this.targetObjectGroupName, maintenancePolicyInfo.targetObjectGroupName) && Objects.equals(this.owner, maintenancePolicyInfo.owner) && Objects.equals(this.runAs, maintenancePolicyInfo.runAs) && Objects.equals(this.description, maintenancePolicyInfo.description) && Objects.equals(this.active, maintenancePolicyInfo.active) && Objects.equals(this.rulesCount, maintenancePolicyInfo.rulesCount) && Objects.equals(this.window, maintenancePolicyInfo.window);
  }

  @Override
  public int hashCode() {
    // Hashes the same eight fields that equals compares, so equal instances hash alike; a null
    // field contributes zero.
    return Objects.hash(policyName, targetObjectGroupName, owner, runAs, description, active, rulesCount, window);
  }

  @Override
  public String toString() {
    // Quotes every value, numbers and nulls included. An active policy with three rules prints
    // active='true', rulesCount='3', and an unset owner prints owner='null'.
    return "MaintenancePolicyInfo{" +
        "policyName='" + policyName + '\'' +
        ", targetObjectGroupName='" + targetObjectGroupName + '\'' +
        ", owner='" + owner + '\'' +
        ", runAs='" + runAs + '\'' +
        ", description='" + description + '\'' +
        ", active='" + active + '\'' +
        ", rulesCount='" + rulesCount + '\'' +
        ", window='" + window + '\'' +
        '}';
  }

  /**
   * Collects values in mutable fields, and any setter left uncalled leaves its field null. build
   * can be called again to get a new instance holding the current values.
   */
  public static class Builder {
    private String policyName;

    private String targetObjectGroupName;

    private String owner;

    private String runAs;

    private String description;

    private Boolean active;

    private Integer rulesCount;

    private MaintenancePolicyWindow window;

    /**
     * Private, so newBuilder is the only way to obtain a builder.
     */
    private Builder() {}

    /**
     * Each setter overwrites its field and returns the same builder for chaining; calling one
     * twice keeps the last value.
     */
    public Builder setPolicyName(String policyName) {
      this.policyName = policyName;
      return this;
    }

    public Builder setTargetObjectGroupName(String targetObjectGroupName) {
      this.targetObjectGroupName = targetObjectGroupName;
      return this;
    }

    public Builder setOwner(String owner) {
      this.owner = owner;
      return this;
    }

    public Builder setRunAs(String runAs) {
      this.runAs = runAs;
      return this;
    }

    public Builder setDescription(String description) {
      this.description = description;
      return this;
    }

    public Builder setActive(Boolean active) {
      this.active = active;
      return this;
    }

    public Builder setRulesCount(Integer rulesCount) {
      this.rulesCount = rulesCount;
      return this;
    }

    public Builder setWindow(MaintenancePolicyWindow window) {
      this.window = window;
      return this;
    }

    public MaintenancePolicyInfo build() {
      return new MaintenancePolicyInfo(policyName, targetObjectGroupName, owner, runAs, description, active, rulesCount, window);
    }
  }
}
