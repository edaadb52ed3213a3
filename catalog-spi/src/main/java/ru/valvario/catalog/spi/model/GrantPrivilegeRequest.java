/*
 * Asks for a set of privilege names to be granted to a principal on one Securable. Jackson reads
 * and writes it under "principal-name", "privileges" and "securable". Both the JSON constructor
 * and the Builder produce it, and neither checks its inputs, so each field may be null and the
 * privilege set may be empty.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Objects;
import java.util.Set;

@JsonTypeName("GrantPrivilegeRequest")
public class GrantPrivilegeRequest {
    private final String principalName;
    /**
     * As a Set it holds each privilege name at most once, so repeated names in the JSON array
     * collapse to one entry. The set is stored by reference, not copied.
     */
    private final Set<String> privileges;
    private final Securable securable;

    /**
     * Jackson picks the concrete Set class when it reads the "privileges" array, and the getter
     * returns that same set object.
     */
    @JsonCreator
    public GrantPrivilegeRequest(@JsonProperty("principal-name") String principalName,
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
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final GrantPrivilegeRequest grantPrivilegeRequest = (GrantPrivilegeRequest) o;
        // Set.equals ignores order, so {"p1","p2"} and {"p2","p1"} match; a null set equals only a
        // null set.
        return Objects.equals(principalName, grantPrivilegeRequest.principalName)
                &&  Objects.equals(privileges, grantPrivilegeRequest.privileges)
                && Objects.equals(securable, grantPrivilegeRequest.securable);
    }

    @Override
    public int hashCode() {
        // A set's hash is the sum of its element hashes, so this value does not depend on
        // iteration order either.
        return Objects.hash(principalName, privileges, securable);
    }

    @Override
    public String toString() {
        // Privileges print in the set's own iteration order, which for a hashed set need not be
        // the order they were given in.
        return new StringBuilder()
            .append("GrantPrivilegeRequest")
            .append("{")
            .append("principalName=")
            .append("\'")
            .append(principalName)
            .append("\'")
            .append(", ")
            .append("privileges=")
            .append("\'")
            .append(privileges)
            .append("\'")
            .append(", ")
            .append("securable=")
            .append("\'")
            .append(securable)
            .append("\'")
            .append("}")
            .toString();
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
         * Passes the builder's set reference into the request, so later changes to that set are
         * seen by the built object.
         */
        public GrantPrivilegeRequest build() {
            return new GrantPrivilegeRequest(principalName, privileges, securable);
        }
    }
}
