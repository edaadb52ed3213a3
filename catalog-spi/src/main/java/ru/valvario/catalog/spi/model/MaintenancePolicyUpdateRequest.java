/*
 * Carries the changes requested for an existing maintenance policy, and Jackson reads and writes
 * it as JSON with hyphenated keys. JSON is read through the annotated constructor and written
 * through the annotated getters, so each key is spelled twice and both spellings must change
 * together. Hand-built requests go through newBuilder, the setters and build, which feed the same
 * constructor. Equality, hashing and the text form all cover the same five fields.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Objects;

/**
 * Request to update an existing maintenance policy.
 */
@JsonTypeName(value = "MaintenancePolicyUpdateRequest")
public class MaintenancePolicyUpdateRequest {
  /**
   * Each of the five fields may be null, as Jackson leaves it when the matching key is absent;
   * nothing here rejects a request whose fields are all null.
   */
  private final StringValue newPolicyName;

  private final StringValue description;

  private final BooleanValue active;

  private final MaintenancePolicyWindowUpdate windowUpdate;

  private final StringValue runAs;

  /**
   * Stores the arguments as given, with no checks or copies; build passes values in this parameter
   * order, so adding a field means changing both this signature and build.
   */
  @JsonCreator
  public MaintenancePolicyUpdateRequest(@JsonProperty(value = "new-policy-name") StringValue newPolicyName, @JsonProperty(value = "description") StringValue description, @JsonProperty(value = "active") BooleanValue active, @JsonProperty(value = "window-update") MaintenancePolicyWindowUpdate windowUpdate, @JsonProperty(value = "run-as") StringValue runAs) {
    this.newPolicyName = newPolicyName;
    this.description = description;
    this.active = active;
    this.windowUpdate = windowUpdate;
    this.runAs = runAs;
  }

  public static Builder newBuilder() {
    return new MaintenancePolicyUpdateRequest.Builder();
  }

  @JsonProperty(value = "new-policy-name")
  public StringValue getNewPolicyName() {
    return newPolicyName;
  }

  @JsonProperty(value = "description")
  public StringValue getDescription() {
    return description;
  }

  @JsonProperty(value = "active")
  public BooleanValue getActive() {
    return active;
  }

  @JsonProperty(value = "window-update")
  public MaintenancePolicyWindowUpdate getWindowUpdate() {
    return windowUpdate;
  }

  @JsonProperty(value = "run-as")
  public StringValue getRunAs() {
    return runAs;
  }

  /**
   * Comparing getClass() rather than using instanceof means a subclass instance never equals an
   * instance of this class; Objects.equals treats two null fields as equal.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    MaintenancePolicyUpdateRequest maintenancePolicyUpdateRequest = (MaintenancePolicyUpdateRequest) o;
    return Objects.equals(this.newPolicyName, maintenancePolicyUpdateRequest.newPolicyName) && Objects.equals(this.description, maintenancePolicyUpdateRequest.description) && Objects.equals(this.active, maintenancePolicyUpdateRequest.active) && Objects.equals(this.windowUpdate, maintenancePolicyUpdateRequest.windowUpdate) && Objects.equals(this.runAs, maintenancePolicyUpdateRequest.runAs);
  }

  @Override
  public int hashCode() {
    // Hashes the same fields equals compares, so equal requests always get equal hash codes.
    return Objects.hash(newPolicyName, description, active, windowUpdate, runAs);
  }

  @Override
  public String toString() {
    return "MaintenancePolicyUpdateRequest{"
        + "newPolicyName='" + newPolicyName + "'"
        + ", description='" + description + "'"
        + ", active='" + active + "'"
        + ", windowUpdate='" + windowUpdate + "'"
        + ", runAs='" + runAs + "'"
        + "}";
  }

  /**
   * Mutable staging area; each setter overwrites its field and returns the same builder for
   * chaining, and any field never set stays null.
   */
  public static class Builder {
    private StringValue newPolicyName;

    private StringValue description;

    private BooleanValue active;

    private MaintenancePolicyWindowUpdate windowUpdate;

    private StringValue runAs;

    private Builder() {
    }

    public Builder setNewPolicyName(StringValue newPolicyName) {
      this.newPolicyName = newPolicyName;
      return this;
    }

    public Builder setDescription(StringValue description) {
      this.description = description;
      return this;
    }

    public Builder setActive(BooleanValue active) {
      this.active = active;
      return this;
    }

    public Builder setWindowUpdate(MaintenancePolicyWindowUpdate windowUpdate) {
      this.windowUpdate = windowUpdate;
      return this;
    }

    public Builder setRunAs(StringValue runAs) {
      this.runAs = runAs;
      return this;
    }

    /**
     * Each call makes a new request from the builder's current values, so one builder can yield
     * several requests: build, then setActive, then build gives two requests that differ only in
     * active.
     */
    public MaintenancePolicyUpdateRequest build() {
      return new MaintenancePolicyUpdateRequest(this.newPolicyName, this.description, this.active, this.windowUpdate, this.runAs);
    }
  }
}
