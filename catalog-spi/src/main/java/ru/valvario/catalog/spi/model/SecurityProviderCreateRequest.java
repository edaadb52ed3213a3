/*
 * Carries the fields for creating a security provider as an immutable value that Jackson reads
 * from and writes to JSON under hyphenated keys such as "security-provider-name" and
 * "sync-users-as". Instances come from three places: the JSON creator constructor, the
 * four-argument constructor, which leaves syncUsersAs null, or the Builder, whose build() passes
 * its five staged fields to the creator constructor. The getters carry the same @JsonProperty
 * names as the creator parameters, so a serialized request reads back into an object that equals
 * the original.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Map;
import java.util.Objects;

@JsonTypeName(value = "SecurityProviderCreateRequest")
public class SecurityProviderCreateRequest {

    private final String securityProviderName;

    private final String type;

    private final String description;

    private final Map<String, String> properties;

    private final String syncUsersAs;

    /**
     * Convenience form for callers without a sync-users-as value. It delegates with null, so the
     * result equals a Builder-built request that never called setSyncUsersAs.
     */
    public SecurityProviderCreateRequest(String securityProviderName, String type, String description, Map<String, String> properties) {
        this(securityProviderName, type, description, properties, null);
    }

    /**
     * Jackson passes null for any of these keys that is absent from the JSON, so every field may
     * be null. No validation or defaulting happens here.
     */
    @JsonCreator
    public SecurityProviderCreateRequest(@JsonProperty("security-provider-name") String securityProviderName,
                                         @JsonProperty("type") String type,
                                         @JsonProperty("description") String description,
                                         @JsonProperty("properties") Map<String, String> properties,
                                         @JsonProperty("sync-users-as") String syncUsersAs) {
        this.securityProviderName = securityProviderName;
        this.type = type;
        this.description = description;
        // The map is stored by reference, so later changes the caller makes to it show through
        // getProperties, equals and hashCode.
        this.properties = properties;
        this.syncUsersAs = syncUsersAs;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @JsonProperty("security-provider-name")
    public String getSecurityProviderName() {
        return securityProviderName;
    }

    @JsonProperty("type")
    public String getType() {
        return type;
    }

    @JsonProperty("description")
    public String getDescription() {
        return description;
    }

    @JsonProperty("properties")
    public Map<String, String> getProperties() {
        return properties;
    }

    @JsonProperty("sync-users-as")
    public String getSyncUsersAs() {
        return syncUsersAs;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        SecurityProviderCreateRequest securityProviderCreateRequest = (SecurityProviderCreateRequest) o;
        // Compares all five fields with null-tolerant Objects.equals. The properties field uses
        // Map equality over entries, so two requests with the same entries in different map
        // implementations still compare equal.
        return Objects.equals(securityProviderName, securityProviderCreateRequest.securityProviderName)
                && Objects.equals(type, securityProviderCreateRequest.type)
                && Objects.equals(description, securityProviderCreateRequest.description)
                && Objects.equals(properties, securityProviderCreateRequest.properties)
                && Objects.equals(syncUsersAs, securityProviderCreateRequest.syncUsersAs);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the five fields that equals compares, which keeps equal requests hashing
        // alike.
        return Objects.hash(securityProviderName, type, description, properties, syncUsersAs);
    }

    @Override
    public String toString() {
        // Every value is wrapped in single quotes, including the map, so properties prints like
        // '{k=v}' and a null field prints as 'null' inside the quotes.
        return "SecurityProviderCreateRequest{" +
                "securityProviderName='" + securityProviderName + '\'' +
                ", type='" + type + '\'' +
                ", description='" + description + '\'' +
                ", properties='" + properties + '\'' +
                ", syncUsersAs='" + syncUsersAs + '\'' +
                '}';
    }

    /**
     * Mutable staging area in which each setter overwrites one field and returns this for
     * chaining. Fields never set stay null in the built request.
     */
    public static class Builder {
        private String securityProviderName;

        private String type;

        private String description;

        private Map<String, String> properties;

        private String syncUsersAs;

        private Builder() {
        }

        public Builder setSecurityProviderName(String securityProviderName) {
            this.securityProviderName = securityProviderName;
            return this;
        }

        public Builder setType(String type) {
            this.type = type;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setProperties(Map<String, String> properties) {
            this.properties = properties;
            return this;
        }

        public Builder setSyncUsersAs(String syncUsersAs) {
            this.syncUsersAs = syncUsersAs;
            return this;
        }

        /**
         * Each call makes a new request from the current field values, so one Builder can produce
         * several requests, and all of them share any map passed to setProperties.
         */
        public SecurityProviderCreateRequest build() {
            return new SecurityProviderCreateRequest(
                    securityProviderName,
                    type,
                    description,
                    properties,
                    syncUsersAs);
        }
    }
}
