/*
 * Read-side description of a principal: name, type string, active flag, a set of role names and a
 * string property map. Jackson maps these five kebab-case keys through the annotated constructor
 * and getters, and the Builder builds the same value from code. equals and hashCode cover all five
 * fields, so role names and properties take part in identity alongside the name.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

@JsonTypeName("PrincipalInfo")
public class PrincipalInfo {
    private final String principalName;
    private final String principalType;
    /**
     * Nullable Boolean; null, true and false are three distinct values for equality, and unboxing
     * null throws NullPointerException.
     */
    private final Boolean active;
    /**
     * A Set, so duplicate role names cannot be held and equality ignores order: roles written as a
     * then b equal roles written as b then a. With Jackson's default handling, duplicates in the
     * incoming JSON array collapse into one entry.
     */
    private final Set<String> roleNames;
    private final Map<String, String> properties;

    /**
     * Stores every argument as passed, without validation or copying; the set and map remain
     * shared with whoever supplied them.
     */
    @JsonCreator
    public PrincipalInfo(
            @JsonProperty("principal-name") String principalName,
            @JsonProperty("principal-type") String principalType,
            @JsonProperty("active") Boolean active,
            @JsonProperty("role-names") Set<String> roleNames,
            @JsonProperty("properties") Map<String, String> properties) {
        this.principalName = principalName;
        this.principalType = principalType;
        this.active = active;
        this.roleNames = roleNames;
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

    @JsonProperty("active")
    public Boolean getActive() {
        return this.active;
    }

    @JsonProperty("role-names")
    public Set<String> getRoleNames() {
        return this.roleNames;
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
        PrincipalInfo principalInfo = (PrincipalInfo) o;
        // Unlike list fields, roleNames is compared with Set.equals, which checks membership only
        // and ignores order.
        return Objects.equals(this.principalName, principalInfo.principalName)
                && Objects.equals(this.principalType, principalInfo.principalType)
                && Objects.equals(this.active, principalInfo.active)
                && Objects.equals(this.roleNames, principalInfo.roleNames)
                && Objects.equals(this.properties, principalInfo.properties);
    }

    @Override
    public int hashCode() {
        // Uses the same five fields as equals; mutating the shared role set or property map
        // changes the hash of an instance already held in a hash-based collection.
        return Objects.hash(this.principalName, this.principalType, this.active, this.roleNames, this.properties);
    }

    @Override
    public String toString() {
        return "PrincipalInfo{" +
                "principalName='" + this.principalName + '\'' +
                ", principalType='" + this.principalType + '\'' +
                ", active='" + this.active + '\'' +
                ", roleNames='" + this.roleNames + '\'' +
                ", properties='" + this.properties + '\'' +
                '}';
    }
    
    /**
     * Every field defaults to null, so a principal built without setRoleNames has a null role set,
     * not an empty one.
     */
    public static class Builder {
        private String principalName;
        private String principalType;
        private Boolean active;
        private Set<String> roleNames;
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

        public Builder setActive(Boolean active) {
            this.active = active;
            return this;
        }

        public Builder setRoleNames(Set<String> roleNames) {
            this.roleNames = roleNames;
            return this;
        }

        public Builder setProperties(Map<String, String> properties) {
            this.properties = properties;
            return this;
        }

        public PrincipalInfo build() {
            // Arguments must stay in the constructor's parameter order; principalName and
            // principalType are both Strings, so swapping them would still compile.
            return new PrincipalInfo(
                    this.principalName,
                    this.principalType,
                    this.active,
                    this.roleNames,
                    this.properties
            );
        }
    }
}
