/*
 * Carries the fields of a request to change a principal as an immutable value, either read and
 * written by Jackson under hyphenated JSON keys or assembled through the nested Builder.
 * Deserialization goes through the annotated constructor and serialization through the getters,
 * and both use the same five key names, so renaming a key means changing it in both places.
 * Neither path checks anything, so any field may be null.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

@JsonTypeName("PrincipalUpdateRequest")
public class PrincipalUpdateRequest {

    private final StringValue principalName;

    private final StringValue password;

    private final BooleanValue active;

    /**
     * Stored as passed, not copied, so a caller that keeps and later mutates this map changes the
     * request and its hashCode, which matters if the request sits in a hash set or map.
     */
    private final Map<String, String> updatedProperties;

    /**
     * Also kept by reference, like the map; it is null when the JSON has no removed-properties key
     * or the builder setter was never called.
     */
    private final Set<String> removedProperties;

    /**
     * Jackson matches each JSON key to a parameter by the name given here, and a key absent from
     * the input leaves that parameter null.
     */
    @JsonCreator
    public PrincipalUpdateRequest(@JsonProperty(value = "principal-name") StringValue principalName,
                                  @JsonProperty(value = "password") StringValue password,
                                  @JsonProperty(value = "active") BooleanValue active,
                                  @JsonProperty(value = "updated-properties") Map<String, String> updatedProperties,
                                  @JsonProperty(value = "removed-properties") Set<String> removedProperties) {
        this.principalName = principalName;
        this.password = password;
        this.active = active;
        this.updatedProperties = updatedProperties;
        this.removedProperties = removedProperties;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @JsonProperty(value = "principal-name")
    public StringValue getPrincipalName() {
        return principalName;
    }

    @JsonProperty(value = "password")
    public StringValue getPassword() {
        return password;
    }

    @JsonProperty(value = "active")
    public BooleanValue getActive() {
        return active;
    }

    @JsonProperty(value = "updated-properties")
    public Map<String, String> getUpdatedProperties() {
        return updatedProperties;
    }

    @JsonProperty(value = "removed-properties")
    public Set<String> getRemovedProperties() {
        return removedProperties;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass instead of using instanceof means a subclass instance never equals a
        // plain PrincipalUpdateRequest, even when every field matches.
        if (o == null || getClass() != o.getClass()) return false;
        PrincipalUpdateRequest principalUpdateRequest = (PrincipalUpdateRequest) o;
        // Objects.equals treats two nulls as equal, so two requests built with nothing set are
        // equal.
        return Objects.equals(this.principalName, principalUpdateRequest.principalName) &&
            Objects.equals(this.password, principalUpdateRequest.password) &&
            Objects.equals(this.active, principalUpdateRequest.active) &&
            Objects.equals(this.updatedProperties, principalUpdateRequest.updatedProperties) &&
            Objects.equals(this.removedProperties, principalUpdateRequest.removedProperties);
    }

    @Override
    public int hashCode() {
        return Objects.hash(principalName, password, active, updatedProperties, removedProperties);
    }

    @Override
    public String toString() {
        // A null field prints as 'null' inside the quotes, and the map and set print through their
        // own toString.
        return "PrincipalUpdateRequest{" +
            "principalName='" + principalName + '\'' +
            ", password='" + password + '\'' +
            ", active='" + active + '\'' +
            ", updatedProperties='" + updatedProperties + '\'' +
            ", removedProperties='" + removedProperties + '\'' +
            '}';
    }

    /**
     * This builder is mutable and unsynchronized. Its private constructor leaves newBuilder as the
     * only way to get one, and each setter returns this so calls chain in any order.
     */
    public static class Builder {

        private StringValue principalName;

        private StringValue password;

        private BooleanValue active;

        private Map<String, String> updatedProperties;

        private Set<String> removedProperties;

        private Builder() {
        }

        public Builder setPrincipalName(StringValue principalName) {
            this.principalName = principalName;
            return this;
        }

        public Builder setPassword(StringValue password) {
            this.password = password;
            return this;
        }

        public Builder setActive(BooleanValue active) {
            this.active = active;
            return this;
        }

        public Builder setUpdatedProperties(Map<String, String> updatedProperties) {
            this.updatedProperties = updatedProperties;
            return this;
        }

        public Builder setRemovedProperties(Set<String> removedProperties) {
            this.removedProperties = removedProperties;
            return this;
        }

        /**
         * Fields never set pass through as null. Build may be called again, and each call returns
         * a new request sharing the same map and set references.
         */
        public PrincipalUpdateRequest build() {
            return new PrincipalUpdateRequest(principalName, password, active, updatedProperties, removedProperties);
        }
    }
}
