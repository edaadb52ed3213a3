/*
 * Carries a revoke-privileges request between JSON and Java. Jackson builds it through the
 * annotated constructor from the keys principal-name, privileges and securable, and writes it back
 * under the same keys through the getters. Code can build one through Builder instead. Equality
 * and hashing use all three fields, so two requests match when principal, privilege set and
 * securable are all equal.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Objects;
import java.util.Set;

/**
 * Revokes a set of privilege names from one principal on one securable. Privilege strings are
 * not checked against any known list here.
 */
@JsonTypeName("RevokePrivilegeRequest")
public class RevokePrivilegeRequest {
    private final String principalName;
    private final Set<String> privileges;
    private final Securable securable;

    /**
     * No field is checked here: a missing JSON key or an unset builder field gives null. The set
     * is kept by reference, so changing it later changes what the getters, equals and hashCode
     * see.
     */
    @JsonCreator
    public RevokePrivilegeRequest(@JsonProperty("principal-name") String principalName,
                                  @JsonProperty("privileges") Set<String> privileges,
                                  @JsonProperty("securable") Securable securable) {
        this.principalName = principalName;
        this.privileges = privileges;
        this.securable = securable;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @JsonProperty("principal-name")
    public String getPrincipalName() {
        return principalName;
    }

    @JsonProperty("privileges")
    public Set<String> getPrivileges() {
        return privileges;
    }

    @JsonProperty("securable")
    public Securable getSecurable() {
        return securable;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // Comparing classes rather than using instanceof means an instance of a subclass never
        // equals a plain RevokePrivilegeRequest, which keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final RevokePrivilegeRequest revokePrivilegeRequest = (RevokePrivilegeRequest) o;
        // Privileges compare by Set equality, so {SELECT, MODIFY} equals {MODIFY, SELECT} whatever
        // order the names were added in.
        return Objects.equals(principalName, revokePrivilegeRequest.principalName)
                && Objects.equals(privileges, revokePrivilegeRequest.privileges)
                && Objects.equals(securable, revokePrivilegeRequest.securable);
    }

    @Override
    public int hashCode() {
        return Objects.hash(principalName, privileges, securable);
    }

    @Override
    public String toString() {
        return "RevokePrivilegeRequest{" +
            "principalName='" + principalName + '\'' +
            ", privileges='" + privileges + '\'' +
            ", securable='" + securable + '\'' +
            '}';
    }

    public static class Builder {
        private String principalName;
        private Set<String> privileges;
        private Securable securable;

        private Builder() {
        }

        public Builder setPrincipalName(final String principalName) {
            this.principalName = principalName;
            return this;
        }

        public Builder setPrivileges(final Set<String> privileges) {
            this.privileges = privileges;
            return this;
        }

        public Builder setSecurable(final Securable securable) {
            this.securable = securable;
            return this;
        }

        /**
         * Each call makes a new request from the builder's current fields, so one builder can
         * yield several requests that all share the same privileges set.
         */
        public RevokePrivilegeRequest build() {
            return new RevokePrivilegeRequest(principalName, privileges, securable);
        }
    }
}
