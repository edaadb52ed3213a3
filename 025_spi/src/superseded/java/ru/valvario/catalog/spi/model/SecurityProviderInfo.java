/*
 * Describes an existing security provider: its name, type, owner, description, properties, and a
 * set of property keys listed as redacted. Jackson creates it through the annotated constructor
 * and serializes it through the annotated getters, and the Builder reaches the same constructor.
 * The field references are final, but the map and set are stored as given, so their contents can
 * still change through the caller's references. SecurityProviderListResponse carries lists of
 * these.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Информация о механизме разрешений
 */
@JsonTypeName("SecurityProviderInfo")
public class SecurityProviderInfo {
    private final String securityProviderName;
    private final String type;
    private final String owner;
    private final String description;
    private final Map<String, String> properties;
    /**
     * The JSON key for this field is the camelCase "redactedProperties", unlike the hyphenated
     * keys of the other fields, so clients must use exactly that spelling. Nothing here removes
     * these keys from properties or checks that they occur there.
     */
    private final Set<String> redactedProperties;

    /**
     * Each parameter is bound by its JSON key, and an absent key yields null. The values are
     * stored without validation.
     */
    @JsonCreator
    public SecurityProviderInfo(@JsonProperty("security-provider-name") String securityProviderName,
                                @JsonProperty("type") String type,
                                @JsonProperty("owner") String owner,
                                @JsonProperty("description") String description,
                                @JsonProperty("properties") Map<String, String> properties,
                                @JsonProperty("redactedProperties") Set<String> redactedProperties) {
        this.securityProviderName = securityProviderName;
        this.type = type;
        this.owner = owner;
        this.description = description;
        this.properties = properties;
        this.redactedProperties = redactedProperties;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @JsonProperty("security-provider-name")
    public String getSecurityProviderName() {
        return this.securityProviderName;
    }

    @JsonProperty("type")
    public String getType() {
        return this.type;
    }

    @JsonProperty("owner")
    public String getOwner() {
        return this.owner;
    }

    @JsonProperty("description")
    public String getDescription() {
        return this.description;
    }

    @JsonProperty("properties")
    public Map<String, String> getProperties() {
        return this.properties;
    }

    /**
     * Getter and constructor both use "redactedProperties". Changing one spelling alone would
     * break a JSON round trip for this field.
     */
    @JsonProperty("redactedProperties")
    public Set<String> getRedactedProperties() {
        return this.redactedProperties;
    }

    /**
     * Set and Map comparisons ignore element order, so redactedProperties {a, b} equals {b, a}.
     * Owner is part of the comparison, so two descriptions differing only in owner are not equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SecurityProviderInfo securityProviderInfo = (SecurityProviderInfo) o;
        return Objects.equals(this.securityProviderName, securityProviderInfo.securityProviderName) &&
               Objects.equals(this.type, securityProviderInfo.type) &&
               Objects.equals(this.owner, securityProviderInfo.owner) &&
               Objects.equals(this.description, securityProviderInfo.description) &&
               Objects.equals(this.properties, securityProviderInfo.properties) &&
               Objects.equals(this.redactedProperties, securityProviderInfo.redactedProperties);
    }

    /**
     * Matches equals field for field, so equal instances always hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hash(securityProviderName, type, owner, description, properties, redactedProperties);
    }

    /**
     * Prints the map and set through their own toString inside single quotes, so redacted key
     * names appear in the output.
     */
    @Override
    public String toString() {
        return "SecurityProviderInfo{" +
               "securityProviderName='" + this.securityProviderName + '\'' +
               ", type='" + this.type + '\'' +
               ", owner='" + this.owner + '\'' +
               ", description='" + this.description + '\'' +
               ", properties='" + this.properties + '\'' +
               ", redactedProperties='" + this.redactedProperties + '\'' +
               '}';
    }

    /**
     * Unset fields stay null. Each build call makes a new instance from the current values,
     * sharing the map and set references given to the setters.
     */
    public static class Builder {
        private String securityProviderName;
        private String type;
        private String owner;
        private String description;
        private Map<String, String> properties;
        private Set<String> redactedProperties;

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

        /**
         * Argument order must match the constructor's. Its four String parameters would accept a
         * swapped pair without a compile error.
         */
        public SecurityProviderInfo build() {
            return new SecurityProviderInfo(securityProviderName, type, owner, description, properties,
                                            redactedProperties);
        }
    }
}
