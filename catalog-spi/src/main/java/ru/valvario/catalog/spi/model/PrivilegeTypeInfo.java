/*
 * Immutable JSON model of one privilege type with "privilege", "securable-type" and
 * "implied-privileges"; Jackson reads it through the annotated constructor and the Builder builds
 * it in code. Both the securable type and the implied captions are free strings, so nothing here
 * ties them to known types or captions.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Objects;
import java.util.Set;

/**
 * A privilege caption, the securable type it applies to and the captions of the privileges it
 * implies.
 */
@JsonTypeName("PrivilegeTypeInfo")
public class PrivilegeTypeInfo {
    private final String privilege;
    private final String securableType;
    /**
     * A Set, so each caption appears once and order is not part of equality; it is stored by
     * reference, and null stays null rather than becoming an empty set.
     */
    private final Set<String> impliedPrivileges;

    @JsonCreator
    public PrivilegeTypeInfo(@JsonProperty("privilege") String privilege,
                             @JsonProperty("securable-type") String securableType,
                             @JsonProperty("implied-privileges") Set<String> impliedPrivileges) {
        this.privilege = privilege;
        this.securableType = securableType;
        this.impliedPrivileges = impliedPrivileges;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @JsonProperty("privilege")
    public String getPrivilege() {
        return privilege;
    }

    @JsonProperty("securable-type")
    public String getSecurableType() {
        return securableType;
    }

    @JsonProperty("implied-privileges")
    public Set<String> getImpliedPrivileges() {
        return impliedPrivileges;
    }

    /**
     * Null-safe comparison of all three fields; implied sets compare by members, e.g. {"A","B"}
     * equals {"B","A"}.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final PrivilegeTypeInfo privilegeTypeInfo = (PrivilegeTypeInfo) o;
        return Objects.equals(privilege, privilegeTypeInfo.privilege)
                && Objects.equals(securableType, privilegeTypeInfo.securableType)
                && Objects.equals(impliedPrivileges, privilegeTypeInfo.impliedPrivileges);
    }

    @Override
    public int hashCode() {
        return Objects.hash(privilege, securableType, impliedPrivileges);
    }

    /**
     * The implied set prints in its own iteration order, which for a hash-based set need not match
     * insertion order.
     */
    @Override
    public String toString() {
        return "PrivilegeTypeInfo{" +
            "privilege='" + privilege + '\'' +
            ", securableType='" + securableType + '\'' +
            ", impliedPrivileges='" + impliedPrivileges + '\'' +
            '}';
    }

    /**
     * Each setter stores its argument as given, so the set passed to setImpliedPrivileges is
     * shared with the built object.
     */
    public static class Builder {
        private String privilege;
        private String securableType;
        private Set<String> impliedPrivileges;

        private Builder() {
        }

        public Builder setPrivilege(final String privilege) {
            this.privilege = privilege;
            return this;
        }

        public Builder setSecurableType(final String securableType) {
            this.securableType = securableType;
            return this;
        }

        public Builder setImpliedPrivileges(final Set<String> impliedPrivileges) {
            this.impliedPrivileges = impliedPrivileges;
            return this;
        }

        public PrivilegeTypeInfo build() {
            return new PrivilegeTypeInfo(privilege, securableType, impliedPrivileges);
        }
    }
}
