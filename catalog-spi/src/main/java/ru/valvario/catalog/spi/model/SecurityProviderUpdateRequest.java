/*
 * Describes a change to an existing security provider as an immutable JSON value. It holds a new
 * name, a description and a sync-users-as value, each typed StringValue, plus property entries to
 * set and property names to remove. Jackson builds it through the creator constructor from the
 * keys "new-provider-name", "description", "updated-properties", "removed-properties" and
 * "sync-users-as", and the getters write the same keys back out. The Builder is the other way in
 * and passes its five staged fields to the same constructor. The type only holds the values;
 * nothing here applies them to a provider.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

@JsonTypeName(value = "SecurityProviderUpdateRequest")
public class SecurityProviderUpdateRequest {

    /**
     * Typed StringValue rather than String, unlike the matching fields of the create request. A
     * key absent from the JSON leaves the field null.
     */
    private final StringValue newProviderName;

    private final StringValue description;

    /**
     * updatedProperties and removedProperties are independent collections, and nothing here stops
     * a key from appearing in both. Code that applies the request has to handle that overlap.
     */
    private final Map<String, String> updatedProperties;

    private final Set<String> removedProperties;

    private final StringValue syncUsersAs;

    /**
     * Unlike the create request, there is no shorter constructor here, so Java callers either pass
     * all five arguments or use the Builder.
     */
    @JsonCreator
    public SecurityProviderUpdateRequest(@JsonProperty("new-provider-name") StringValue newProviderName,
                                         @JsonProperty("description") StringValue description,
                                         @JsonProperty("updated-properties") Map<String, String> updatedProperties,
                                         @JsonProperty("removed-properties") Set<String> removedProperties,
                                         @JsonProperty("sync-users-as") StringValue syncUsersAs) {
        this.newProviderName = newProviderName;
        this.description = description;
        this.updatedProperties = updatedProperties;
        this.removedProperties = removedProperties;
        this.syncUsersAs = syncUsersAs;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @JsonProperty("new-provider-name")
    public StringValue getNewProviderName() {
        return newProviderName;
    }

    @JsonProperty("description")
    public StringValue getDescription() {
        return description;
    }

    @JsonProperty("updated-properties")
    public Map<String, String> getUpdatedProperties() {
        return updatedProperties;
    }

    @JsonProperty("removed-properties")
    public Set<String> getRemovedProperties() {
        return removedProperties;
    }

    @JsonProperty("sync-users-as")
    public StringValue getSyncUsersAs() {
        return syncUsersAs;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        SecurityProviderUpdateRequest securityProviderUpdateRequest = (SecurityProviderUpdateRequest) o;
        // Objects.equals delegates to StringValue's own equals for the three wrapped fields, and
        // to Map and Set equality for the two collections.
        return Objects.equals(newProviderName, securityProviderUpdateRequest.newProviderName)
                && Objects.equals(description, securityProviderUpdateRequest.description)
                && Objects.equals(updatedProperties, securityProviderUpdateRequest.updatedProperties)
                && Objects.equals(removedProperties, securityProviderUpdateRequest.removedProperties)
                && Objects.equals(syncUsersAs, securityProviderUpdateRequest.syncUsersAs);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, keeping the two consistent.
        return Objects.hash(newProviderName, description, updatedProperties, removedProperties, syncUsersAs);
    }

    @Override
    public String toString() {
        // StringValue fields print through their own toString inside the quotes, and null fields
        // print as 'null'.
        return "SecurityProviderUpdateRequest{" +
                "newProviderName='" + newProviderName + '\'' +
                ", description='" + description + '\'' +
                ", updatedProperties='" + updatedProperties + '\'' +
                ", removedProperties='" + removedProperties + '\'' +
                ", syncUsersAs='" + syncUsersAs + '\'' +
                '}';
    }

    /**
     * Each setter replaces its field and returns this. build() can be called repeatedly, and
     * requests built from one Builder share the same map and set references.
     */
    public static class Builder {
        private StringValue newProviderName;

        private StringValue description;

        private Map<String, String> updatedProperties;

        private Set<String> removedProperties;

        private StringValue syncUsersAs;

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

        public Builder setSyncUsersAs(StringValue syncUsersAs) {
            this.syncUsersAs = syncUsersAs;
            return this;
        }

        /**
         * Parameter order matches the creator: name, description, updated, removed, syncUsersAs.
         * Three of these arguments are StringValue, so swapping any two of them would still
         * compile.
         */
        public SecurityProviderUpdateRequest build() {
            return new SecurityProviderUpdateRequest(
                    newProviderName,
                    description,
                    updatedProperties,
                    removedProperties,
                    syncUsersAs);
        }
    }
}
