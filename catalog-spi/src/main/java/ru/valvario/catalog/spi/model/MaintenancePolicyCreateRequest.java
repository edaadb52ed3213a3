/*
 * Request body for creating a maintenance policy, binding six JSON keys (policy-name, description,
 * target-object-group-name, run-as, active, window) to final fields through the annotated
 * constructor and writing them back through getters with the same keys. A Builder with a private
 * constructor, reached through newBuilder, gathers the same values for code that creates requests
 * directly. equals, hashCode and toString cover all six fields.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Objects;

@JsonTypeName(value = "MaintenancePolicyCreateRequest")
public class MaintenancePolicyCreateRequest {

  private final String policyName;
  private final String description;
  private final String targetObjectGroupName;
  private final String runAs;
  /**
   * A boxed Boolean, so active can be left unset as null; null is not defaulted here and counts as
   * different from false in equals.
   */
  private final Boolean active;
  private final MaintenancePolicyWindow window;

  /**
   * By Jackson's default, keys absent from the JSON reach this constructor as null, and no field
   * is required or checked here.
   */
  @JsonCreator
  public MaintenancePolicyCreateRequest(@JsonProperty(value = "policy-name")
      String policyName,
      @JsonProperty(value = "description") String description,
      @JsonProperty(value = "target-object-group-name") String targetObjectGroupName,
      @JsonProperty(value = "run-as") String runAs,
      @JsonProperty(value = "active") Boolean active,
      @JsonProperty(value = "window") MaintenancePolicyWindow window) {
    this.policyName = policyName;
    this.description = description;
    this.targetObjectGroupName = targetObjectGroupName;
    this.runAs = runAs;
    this.active = active;
    // window is kept by reference, so equality and the printed form of this field come from
    // MaintenancePolicyWindow's own methods.
    this.window = window;
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  @JsonProperty(value = "policy-name")
  public String getPolicyName() {
    return policyName;
  }

  @JsonProperty(value = "description")
  public String getDescription() {
    return description;
  }

  @JsonProperty(value = "target-object-group-name")
  public String getTargetObjectGroupName() {
    return targetObjectGroupName;
  }

  @JsonProperty(value = "run-as")
  public String getRunAs() {
    return runAs;
  }

  @JsonProperty(value = "active")
  public Boolean getActive() {
    return active;
  }

  @JsonProperty(value = "window")
  public MaintenancePolicyWindow getWindow() {
    return window;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    // Exact class match, so a subclass instance never equals a plain request.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    final MaintenancePolicyCreateRequest createRequest = (MaintenancePolicyCreateRequest) o;
    return Objects.equals(policyName, createRequest.policyName) &&
        Objects.equals(description, createRequest.description) &&
        Objects.equals(targetObjectGroupName, createRequest.targetObjectGroupName) &&
        Objects.equals(runAs, createRequest.runAs) &&
        Objects.equals(active, createRequest.active) &&
        Objects.equals(window, createRequest.window);
  }

  @Override
  public int hashCode() {
    // Hashes the same six fields that equals compares, so equal requests get equal hashes;
    // Objects.hash maps a null field to 0.
    return Objects.hash(policyName, description, targetObjectGroupName, runAs, active, window);
  }

  @Override
  public String toString() {
    // Values are single-quoted whatever their type, so active prints as active='true',
    // active='false' or active='null'.
    return "MaintenancePolicyCreateRequest{" +
        "policyName='" + policyName + '\'' +
        ", description='" + description + '\'' +
        ", targetObjectGroupName='" + targetObjectGroupName + '\'' +
        ", runAs='" + runAs + '\'' +
        ", active='" + active + '\'' +
        ", window='" + window + '\'' +
        '}';
  }

  /**
   * Fields start null; each setter overwrites its field and returns this, and build() can be
   * called again to get another request from the current values.
   */
  public static class Builder {

    private String policyName;
    private String description;
    private String targetObjectGroupName;
    private String runAs;
    private Boolean active;
    private MaintenancePolicyWindow window;

    private Builder() {
    }

    public Builder setPolicyName(final String policyName) {
      this.policyName = policyName;
      return this;
    }

    public Builder setDescription(final String description) {
      this.description = description;
      return this;
    }

    public Builder setTargetObjectGroupName(final String targetObjectGroupName) {
      this.targetObjectGroupName = targetObjectGroupName;
      return this;
    }

    public Builder setRunAs(final String runAs) {
      this.runAs = runAs;
      return this;
    }

    public Builder setActive(final Boolean active) {
      this.active = active;
      return this;
    }

    public Builder setWindow(final MaintenancePolicyWindow window) {
      this.window = window;
      return this;
    }

    public MaintenancePolicyCreateRequest build() {
      return new MaintenancePolicyCreateRequest(policyName,
          description, targetObjectGroupName, runAs, active, window);
    }
  }
}
