/*
 * Describes an existing security provider as an immutable JSON value. It holds the create-request
 * fields plus an owner and a set of strings under the "redactedProperties" key. Jackson builds it
 * through the seven-argument creator constructor, and the Builder's build() passes its staged
 * fields to that constructor in the same order. Unlike the other keys, which are hyphenated,
 * "redactedProperties" is camel-case in both the creator and the getter, so JSON must use that
 * exact spelling to fill it. equals, hashCode and toString all cover the same seven fields.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

@JsonTypeName(value = "SecurityProviderInfo")
public class SecurityProviderInfo {

    private final String securityProviderName;

    private final String type;

    private final String owner;

    private final String description;

    private final Map<String, String> properties;

    /**
     * Held as plain strings, and nothing here checks that they match keys in properties.
     */
    private final Set<String> redactedProperties;

    private final String syncUsersAs;

    /**
     * As with the request types, Jackson leaves any missing key as null. The constructor stores
     * each argument as given, including the map and set references.
     */
    @JsonCreator
    public SecurityProviderInfo(@JsonProperty("security-provider-name") String securityProviderName,
                                @JsonProperty("type") String type,
                                @JsonProperty("owner") String owner,
                                @JsonProperty("description") String description,
                                @JsonProperty("properties") Map<String, String> properties,
                                @JsonProperty("redactedProperties") Set<String> redactedProperties,
                                @JsonProperty("sync-users-as") String syncUsersAs)
    {
        this.securityProviderName = securityProviderName;
        this.type = type;
        this.owner = owner;
        this.description = description;
        this.properties = properties;
        this.redactedProperties = redactedProperties;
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

    @JsonProperty("owner")
    public String getOwner() {
        return owner;
    }

    @JsonProperty("description")
    public String getDescription() {
        return description;
    }

    @JsonProperty("properties")
    public Map<String, String> getProperties() {
        return properties;
    }

    @JsonProperty("redactedProperties")
    public Set<String> getRedactedProperties() {
        return redactedProperties;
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

        // All seven fields are compared with Objects.equals. redactedProperties uses Set equality,
        // so element order does not matter, while properties uses Map equality over entries.
        SecurityProviderInfo securityProviderInfo = (SecurityProviderInfo) o;
        return Objects.equals(securityProviderName, securityProviderInfo.securityProviderName)
                && Objects.equals(type, securityProviderInfo.type)
                && Objects.equals(owner, securityProviderInfo.owner)
                && Objects.equals(description, securityProviderInfo.description)
                && Objects.equals(properties, securityProviderInfo.properties)
                && Objects.equals(redactedProperties, securityProviderInfo.redactedProperties)
                && Objects.equals(syncUsersAs, securityProviderInfo.syncUsersAs);
    }

    @Override
    public int hashCode() {
        // Must list exactly the fields that equals compares. Adding a field to one without the
        // other would let equal objects hash differently and break hash-based collections.
        return Objects.hash(securityProviderName, type, owner, description, properties, redactedProperties, syncUsersAs);
    }

    @Override
    public String toString() {
        // Prints all seven fields, each wrapped in single quotes. The collections appear in their
        // own toString form, for example properties as {a=1} and redactedProperties as [a].
        return "SecurityProviderInfo{" +
                "securityProviderName='" + securityProviderName + '\'' +
                ", type='" + type + '\'' +
                ", owner='" + owner + '\'' +
                ", description='" + description + '\'' +
                ", properties='" + properties + '\'' +
                ", redactedProperties='" + redactedProperties + '\'' +
                ", syncUsersAs='" + syncUsersAs + '\'' +
                '}';
    }

    /**
     * Setters mirror the creator parameters one to one, including owner and redactedProperties,
     * which the create request lacks. Unset fields reach build() as null.
     */
    public static class Builder {
        private String securityProviderName;

        private String type;

        private String owner;

        private String description;

        private Map<String, String> properties;

        private Set<String> redactedProperties;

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

        public Builder setOwner(String owner) {
            this.owner = owner;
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

        public Builder setRedactedProperties(Set<String> redactedProperties) {
            this.redactedProperties = redactedProperties;
            return this;
        }

        public Builder setSyncUsersAs(String syncUsersAs) {
            this.syncUsersAs = syncUsersAs;
            return this;
        }

        /**
         * Argument order must match the constructor's parameter order. Five of these arguments are
         * Strings, so a swap would still compile and silently mix up name, type, owner,
         * description and syncUsersAs.
         */
        public SecurityProviderInfo build() {
            return new SecurityProviderInfo(
                    securityProviderName,
                    type,
                    owner,
                    description,
                    properties,
                    redactedProperties,
                    syncUsersAs);
        }
    }
}
