/*
 * Immutable request value pairing a MaintenanceTrigger with a boxed skip-guard-check flag and
 * three name strings, mapped to the keys trigger, skip-guard-check, catalog-name, namespace-name
 * and object-name. Jackson reads it through the annotated constructor and writes it through the
 * annotated getters, so a key renamed in one place must be renamed in the other to keep the round
 * trip intact. Code can use newBuilder(), the chained setters and build(), which hand the values
 * unchanged to that constructor. No field is validated or defaulted, so missing keys and unset
 * builder fields become null.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Objects;

@JsonTypeName("MaintenanceTriggerTestRequest")
public class MaintenanceTriggerTestRequest {

    /**
     * Held by reference as given; equals, hashCode and toString of this request call the trigger's
     * own methods.
     */
    private final MaintenanceTrigger trigger;

    /**
     * Boxed Boolean with three states, true, false and null when the key is absent; unboxing a
     * null throws NullPointerException, so callers must decide what null means before testing it.
     */
    private final Boolean skipGuardCheck;

    /**
     * The three name strings are stored as given, with no check for null, emptiness or format.
     */
    private final String catalogName;

    private final String namespaceName;

    private final String objectName;

    @JsonCreator
    public MaintenanceTriggerTestRequest(
            @JsonProperty("trigger") MaintenanceTrigger trigger,
            @JsonProperty("skip-guard-check") Boolean skipGuardCheck,
            @JsonProperty("catalog-name") String catalogName,
            @JsonProperty("namespace-name") String namespaceName,
            @JsonProperty("object-name") String objectName
    ) {
        this.trigger = trigger;
        this.skipGuardCheck = skipGuardCheck;
        this.catalogName = catalogName;
        this.namespaceName = namespaceName;
        this.objectName = objectName;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @JsonProperty("trigger")
    public MaintenanceTrigger getTrigger() {
        return trigger;
    }

    @JsonProperty("skip-guard-check")
    public Boolean getSkipGuardCheck() {
        return skipGuardCheck;
    }

    @JsonProperty("catalog-name")
    public String getCatalogName() {
        return catalogName;
    }

    @JsonProperty("namespace-name")
    public String getNamespaceName() {
        return namespaceName;
    }

    @JsonProperty("object-name")
    public String getObjectName() {
        return objectName;
    }

    /**
     * All five fields take part, compared with Objects.equals so two nulls match; because getClass
     * is compared, subclass instances never equal this class.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        MaintenanceTriggerTestRequest maintenanceTriggerTestRequest = (MaintenanceTriggerTestRequest) o;
        return Objects.equals(trigger, maintenanceTriggerTestRequest.trigger) &&
                Objects.equals(skipGuardCheck, maintenanceTriggerTestRequest.skipGuardCheck) &&
                Objects.equals(catalogName, maintenanceTriggerTestRequest.catalogName) &&
                Objects.equals(namespaceName, maintenanceTriggerTestRequest.namespaceName) &&
                Objects.equals(objectName, maintenanceTriggerTestRequest.objectName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(trigger, skipGuardCheck, catalogName, namespaceName, objectName);
    }

    /**
     * Every value is wrapped in single quotes whatever its type, so an absent flag prints as
     * skipGuardCheck='null' and the trigger appears as its own toString text between quotes.
     */
    @Override
    public String toString() {
        return "MaintenanceTriggerTestRequest{" +
                "trigger='" + trigger + '\'' +
                ", skipGuardCheck='" + skipGuardCheck + '\'' +
                ", catalogName='" + catalogName + '\'' +
                ", namespaceName='" + namespaceName + '\'' +
                ", objectName='" + objectName + '\'' +
                '}';
    }

    /**
     * Each setter returns the same builder so calls chain; setting a field twice keeps the last
     * value, and build() can be called again to get a separate request with the values current at
     * that moment.
     */
    public static class Builder {

        private MaintenanceTrigger trigger;
        private Boolean skipGuardCheck;
        private String catalogName;
        private String namespaceName;
        private String objectName;

        private Builder() {
        }

        public Builder setTrigger(MaintenanceTrigger trigger) {
            this.trigger = trigger;
            return this;
        }

        public Builder setSkipGuardCheck(Boolean skipGuardCheck) {
            this.skipGuardCheck = skipGuardCheck;
            return this;
        }

        public Builder setCatalogName(String catalogName) {
            this.catalogName = catalogName;
            return this;
        }

        public Builder setNamespaceName(String namespaceName) {
            this.namespaceName = namespaceName;
            return this;
        }

        public Builder setObjectName(String objectName) {
            this.objectName = objectName;
            return this;
        }

        public MaintenanceTriggerTestRequest build() {
            return new MaintenanceTriggerTestRequest(
                    this.trigger,
                    this.skipGuardCheck,
                    this.catalogName,
                    this.namespaceName,
                    this.objectName
            );
        }
    }
}
