/*
 * Carries the name, type, description and free-form string properties for creating a security
 * provider, as an immutable value. Jackson builds it from JSON through the annotated constructor
 * and writes it back through the annotated getters. The nested Builder reaches the same
 * constructor, so both paths yield the same four final fields, any of which may be null.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Map;
import java.util.Objects;

/**
 * Объект запроса создания механизма разрешений
 */
@JsonTypeName("SecurityProviderCreateRequest")
public class SecurityProviderCreateRequest {

    private final String securityProviderName;
    private final String type;
    private final String description;
    /**
     * Holds the reference passed in, not a copy. If the caller later changes that map, the change
     * shows through getProperties, equals and hashCode.
     */
    private final Map<String, String> properties;

    /**
     * A JSON key missing from the input arrives here as null; no argument is checked.
     */
    @JsonCreator
    public SecurityProviderCreateRequest(@JsonProperty("security-provider-name") String securityProviderName,
                                         @JsonProperty("type") String type,
                                         @JsonProperty("description") String description,
                                         @JsonProperty("properties") Map<String, String> properties) {
        this.securityProviderName = securityProviderName;
        this.type = type;
        this.description = description;
        this.properties = properties;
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

    @JsonProperty("description")
    public String getDescription() {
        return this.description;
    }

    @JsonProperty("properties")
    public Map<String, String> getProperties() {
        return this.properties;
    }

    /**
     * The properties comparison follows Map.equals, so two requests whose maps hold the same
     * entries in a different insertion order are equal. A null map equals only another null map.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SecurityProviderCreateRequest securityProviderCreateRequest = (SecurityProviderCreateRequest) o;
        return Objects.equals(this.securityProviderName, securityProviderCreateRequest.securityProviderName) &&
               Objects.equals(this.type, securityProviderCreateRequest.type) &&
               Objects.equals(this.description, securityProviderCreateRequest.description) &&
               Objects.equals(this.properties, securityProviderCreateRequest.properties);
    }

    /**
     * Uses the same four fields as equals, keeping equal requests in the same hash bucket.
     */
    @Override
    public int hashCode() {
        return Objects.hash(securityProviderName, type, description, properties);
    }

    /**
     * The map is quoted too, e.g. properties='{k=v}', with its entries printed by the map's own
     * toString.
     */
    @Override
    public String toString() {
        return "SecurityProviderCreateRequest{" +
               "securityProviderName='" + this.securityProviderName + '\'' +
               ", type='" + this.type + '\'' +
               ", description='" + this.description + '\'' +
               ", properties='" + this.properties + '\'' +
               '}';
    }

    /**
     * Unset fields stay null. Each build call makes a new request from the current values and
     * hands the properties map over by reference.
     */
    public static class Builder {

        private String securityProviderName;
        private String type;
        private String description;
        private Map<String, String> properties;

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

        public SecurityProviderCreateRequest build() {
            return new SecurityProviderCreateRequest(securityProviderName, type, description, properties);
        }
    }
}
