/*
 * Carries a revoke-roles request: Jackson reads and writes it under the keys principal-name and
 * roles, and code can build one through Builder. Equality and hashing cover both fields.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Objects;
import java.util.Set;

/**
 * Revokes roles by name from one principal.
 */
@JsonTypeName("RevokeRoleRequest")
public class RevokeRoleRequest {
    private final String principalName;
    private final Set<String> roles;

    /**
     * Nothing is validated: a null or empty roles set is stored as given, and the set is held by
     * reference rather than copied here.
     */
    @JsonCreator
    public RevokeRoleRequest(@JsonProperty("principal-name") String principalName,
                             @JsonProperty("roles") Set<String> roles) {
        this.principalName = principalName;
        this.roles = roles;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @JsonProperty("principal-name")
    public String getPrincipalName() {
        return principalName;
    }

    @JsonProperty("roles")
    public Set<String> getRoles() {
        return roles;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final RevokeRoleRequest revokeRoleRequest = (RevokeRoleRequest) o;
        // Roles compare as sets, so the same names in another order still match. A subclass
        // instance never matches, because the classes must be identical.
        return Objects.equals(principalName, revokeRoleRequest.principalName)
                && Objects.equals(roles, revokeRoleRequest.roles);
    }

    @Override
    public int hashCode() {
        return Objects.hash(principalName, roles);
    }

    @Override
    public String toString() {
        return "RevokeRoleRequest{" +
            "principalName='" + principalName + '\'' +
            ", roles='" + roles + '\'' +
            '}';
    }

    public static class Builder {
        private String principalName;
        private Set<String> roles;

        private Builder() {
        }

        public Builder setPrincipalName(final String principalName) {
            this.principalName = principalName;
            return this;
        }

        public Builder setRoles(final Set<String> roles) {
            this.roles = roles;
            return this;
        }

        /**
         * Fields left unset reach the constructor as null.
         */
        public RevokeRoleRequest build() {
            return new RevokeRoleRequest(principalName, roles);
        }
    }
}
