/*
 * JSON request body for creating a principal, carrying a name, a type string, a password, an
 * active flag and a string property map. Jackson fills it through the annotated constructor using
 * the kebab-case keys and writes it back through the matching getters, and the Builder offers
 * named setters over the same constructor. equals, hashCode and toString each cover all five
 * fields.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Map;
import java.util.Objects;

@JsonTypeName("PrincipalCreateRequest")
public class PrincipalCreateRequest {
    private final String principalName;
    /**
     * Free-form String; no set of permitted types is enforced here.
     */
    private final String principalType;
    private final String password;
    /**
     * A Boolean wrapper, so it has three states: true, false, or null when the JSON omits active
     * or the builder never sets it; unboxing the null case to boolean throws NullPointerException.
     */
    private final Boolean active;
    /**
     * The caller's map reference is stored without a copy, so later changes to that map show
     * through this object.
     */
    private final Map<String, String> properties;

    /**
     * No field is validated, so a request with a null name or password is built without error.
     */
    @JsonCreator
    public PrincipalCreateRequest(
            @JsonProperty("principal-name") String principalName,
            @JsonProperty("principal-type") String principalType,
            @JsonProperty("password") String password,
            @JsonProperty("active") Boolean active,
            @JsonProperty("properties") Map<String, String> properties) {
        this.principalName = principalName;
        this.principalType = principalType;
        this.password = password;
        this.active = active;
        this.properties = properties;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @JsonProperty("principal-name")
    public String getPrincipalName() {
        return this.principalName;
    }

    @JsonProperty("principal-type")
    public String getPrincipalType() {
        return this.principalType;
    }

    @JsonProperty("password")
    public String getPassword() {
        return this.password;
    }

    @JsonProperty("active")
    public Boolean getActive() {
        return this.active;
    }

    @JsonProperty("properties")
    public Map<String, String> getProperties() {
        return this.properties;
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        PrincipalCreateRequest principalCreateRequest = (PrincipalCreateRequest) o;
        // Objects.equals on the Boolean field treats null as equal only to null, so a request with
        // active unset never equals one with active set to false.
        return Objects.equals(this.principalName, principalCreateRequest.principalName)
                && Objects.equals(this.principalType, principalCreateRequest.principalType)
                && Objects.equals(this.password, principalCreateRequest.password)
                && Objects.equals(this.active, principalCreateRequest.active)
                && Objects.equals(this.properties, principalCreateRequest.properties);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, keeping equal requests on equal hashes.
        return Objects.hash(this.principalName, this.principalType, this.password, this.active, this.properties);
    }

    @Override
    public String toString() {
        return "PrincipalCreateRequest{" +
                "principalName='" + this.principalName + '\'' +
                ", principalType='" + this.principalType + '\'' +
                ", password='" + this.password + '\'' +
                ", active='" + this.active + '\'' +
                ", properties='" + this.properties + '\'' +
                '}';
    }
    
    /**
     * Fields left unset are passed as null, including active, which stays null rather than taking
     * false.
     */
    public static class Builder {
        private String principalName;
        private String principalType;
        private String password;
        private Boolean active;
        private Map<String, String> properties;
        
        private Builder() {
        }

        public Builder setPrincipalName(String principalName) {
            this.principalName = principalName;
            return this;
        }

        public Builder setPrincipalType(String principalType) {
            this.principalType = principalType;
            return this;
        }

        public Builder setPassword(String password) {
            this.password = password;
            return this;
        }

        public Builder setActive(Boolean active) {
            this.active = active;
            return this;
        }

        public Builder setProperties(Map<String, String> properties) {
            this.properties = properties;
            return this;
        }

        public PrincipalCreateRequest build() {
            // Arguments go in the constructor's parameter order; the first three are all Strings,
            // so reordering them here would compile but swap values.
            return new PrincipalCreateRequest(
                    this.principalName,
                    this.principalType,
                    this.password,
                    this.active,
                    this.properties
            );
        }
    }
}
