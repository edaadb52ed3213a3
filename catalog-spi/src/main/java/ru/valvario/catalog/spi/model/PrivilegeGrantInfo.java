/*
 * Immutable JSON model of one grant with three properties, "grantee-name", "privilege" and
 * "securable"; Jackson reads it through the annotated constructor, and the Builder builds it in
 * code. The privilege is a plain string, so the constructor accepts any caption without checking
 * it against known privilege types.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Objects;

/**
 * One privilege grant: the role that holds it, the privilege caption and the securable it is
 * granted on.
 */
@JsonTypeName("PrivilegeGrantInfo")
public class PrivilegeGrantInfo {
    private final String granteeName;
    private final String privilege;
    /**
     * Held by reference; equality, hashing and toString of a grant rely on Securable's own
     * methods.
     */
    private final Securable securable;

    @JsonCreator
    public PrivilegeGrantInfo(@JsonProperty("grantee-name") String granteeName,
                              @JsonProperty("privilege") String privilege,
                              @JsonProperty("securable") Securable securable) {
        this.granteeName = granteeName;
        this.privilege = privilege;
        this.securable = securable;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @JsonProperty("grantee-name")
    public String getGranteeName() {
        return granteeName;
    }

    @JsonProperty("privilege")
    public String getPrivilege() {
        return privilege;
    }

    @JsonProperty("securable")
    public Securable getSecurable() {
        return securable;
    }

    /**
     * Grants are equal only when grantee, privilege and securable all match, compared null-safely,
     * so the same privilege given to two roles yields two distinct grants, which matters when
     * grants are kept in a set.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final PrivilegeGrantInfo privilegeGrantInfo = (PrivilegeGrantInfo) o;
        return Objects.equals(granteeName, privilegeGrantInfo.granteeName)
                && Objects.equals(privilege, privilegeGrantInfo.privilege)
                && Objects.equals(securable, privilegeGrantInfo.securable);
    }

    @Override
    public int hashCode() {
        return Objects.hash(granteeName, privilege, securable);
    }

    /**
     * Every field prints quoted, and a missing field prints as 'null'.
     */
    @Override
    public String toString() {
        return "PrivilegeGrantInfo{" +
            "granteeName='" + granteeName + '\'' +
            ", privilege='" + privilege + '\'' +
            ", securable='" + securable + '\'' +
            '}';
    }

    public static class Builder {
        private String granteeName;
        private String privilege;
        private Securable securable;

        private Builder() {
        }

        public Builder setGranteeName(final String granteeName) {
            this.granteeName = granteeName;
            return this;
        }

        public Builder setPrivilege(final String privilege) {
            this.privilege = privilege;
            return this;
        }

        public Builder setSecurable(final Securable securable) {
            this.securable = securable;
            return this;
        }

        public PrivilegeGrantInfo build() {
            return new PrivilegeGrantInfo(granteeName, privilege, securable);
        }
    }
}
