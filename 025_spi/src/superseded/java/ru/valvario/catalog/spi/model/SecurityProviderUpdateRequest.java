/*
 * Carries the changes for updating a security provider: an optional new name and description, each
 * wrapped in StringValue, properties to add or change, and property keys to remove. Jackson reads
 * it through the annotated constructor and writes it through the getters, and the Builder ends in
 * the same constructor. The class only carries these four values. It neither applies them nor
 * checks whether one key is both updated and removed.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Объект запроса обновления механизма разрешений
 */
@JsonTypeName("SecurityProviderUpdateRequest")
public class SecurityProviderUpdateRequest {

    /**
     * Held as StringValue rather than String, so equals, hashCode and toString for these two
     * fields depend on StringValue's own implementation.
     */
    private final StringValue newProviderName;
    private final StringValue description;
    /**
     * Both collections are stored by reference and are null when the JSON omits them.
     */
    private final Map<String, String> updatedProperties;
    private final Set<String> removedProperties;

    /**
     * The name key here is "new-provider-name", unlike the "security-provider-name" key in the
     * create request. Absent keys arrive as null.
     */
    @JsonCreator
    public SecurityProviderUpdateRequest(@JsonProperty("new-provider-name") StringValue newProviderName,
                                         @JsonProperty("description") StringValue description,
                                         @JsonProperty("updated-properties") Map<String, String> updatedProperties,
                                         @JsonProperty("removed-properties") Set<String> removedProperties) {
        this.newProviderName = newProviderName;
        this.description = description;
        this.updatedProperties = updatedProperties;
        this.removedProperties = removedProperties;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @JsonProperty("new-provider-name")
    public StringValue getNewProviderName() {
        return this.newProviderName;
    }

    @JsonProperty("description")
    public StringValue getDescription() {
        return this.description;
    }

    @JsonProperty("updated-properties")
    public Map<String, String> getUpdatedProperties() {
        return this.updatedProperties;
    }

    @JsonProperty("removed-properties")
    public Set<String> getRemovedProperties() {
        return this.removedProperties;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // The map is compared with Map.equals and the set with Set.equals, so entry order never
        // affects the result.
        SecurityProviderUpdateRequest securityProviderUpdateRequest = (SecurityProviderUpdateRequest) o;
        return Objects.equals(this.newProviderName, securityProviderUpdateRequest.newProviderName) &&
               Objects.equals(this.description, securityProviderUpdateRequest.description) &&
               Objects.equals(this.updatedProperties, securityProviderUpdateRequest.updatedProperties) &&
               Objects.equals(this.removedProperties, securityProviderUpdateRequest.removedProperties);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields equals compares, so it stays consistent with equals as long
        // as StringValue's own equals and hashCode agree.
        return Objects.hash(newProviderName, description, updatedProperties, removedProperties);
    }

    /**
     * StringValue values appear through their own toString inside the quotes.
     */
    @Override
    public String toString() {
        return "SecurityProviderUpdateRequest{" +
               "newProviderName='" + this.newProviderName + '\'' +
               ", description='" + this.description + '\'' +
               ", updatedProperties='" + this.updatedProperties + '\'' +
               ", removedProperties='" + this.removedProperties + '\'' +
               '}';
    }

    /**
     * Fields never set stay null. Each build call creates a new request from the values held at
     * that moment.
     */
    public static class Builder {

        private StringValue newProviderName;
        private StringValue description;
        private Map<String, String> updatedProperties;
        private Set<String> removedProperties;

        private Builder() {
        }

        public Builder setNewProviderName(StringValue newProviderName) {
            this.newProviderName = newProviderName;
            return this;
        }

        public Builder setDescription(StringValue description) {
            this.description = description;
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
         * Argument order must match the constructor: name, description, updated map, removed set.
         */
        public SecurityProviderUpdateRequest build() {
            return new SecurityProviderUpdateRequest(newProviderName, description, updatedProperties,
                                                     removedProperties);
        }
    }
}
