/*
 * Asks for a set of role names to be granted to one principal. Unlike the privilege request it
 * names no Securable, only "principal-name" and "roles" in the JSON. It comes from the JSON
 * constructor or the Builder, and the two fields drive equals, hashCode and toString.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Objects;
import java.util.Set;

@JsonTypeName("GrantRoleRequest")
public class GrantRoleRequest {
    private final String principalName;
    /**
     * The Set keeps each role name at most once, and it is held by reference.
     */
    private final Set<String> roles;

    @JsonCreator
    public GrantRoleRequest(@JsonProperty("principal-name") String principalName,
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
        final GrantRoleRequest grantRoleRequest = (GrantRoleRequest) o;
        // Two requests for the same principal are equal when their role sets hold the same names,
        // in any order.
        return Objects.equals(principalName, grantRoleRequest.principalName)
                &&  Objects.equals(roles, grantRoleRequest.roles);
    }

    @Override
    public int hashCode() {
        // With both fields null, Objects.hash returns 961, that is (1*31+0)*31+0.
        return Objects.hash(principalName, roles);
    }

    @Override
    public String toString() {
        // Prints like GrantRoleRequest{principalName='u1', roles='[r1, r2]'}, where the brackets
        // come from the set's toString.
        return new StringBuilder()
            .append("GrantRoleRequest")
            .append("{")
            .append("principalName=")
            .append("\'")
            .append(principalName)
            .append("\'")
            .append(", ")
            .append("roles=")
            .append("\'")
            .append(roles)
            .append("\'")
            .append("}")
            .toString();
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
         * Unset fields stay null; nothing here requires a principal or at least one role.
         */
        public GrantRoleRequest build() {
            return new GrantRoleRequest(principalName, roles);
        }
    }
}
