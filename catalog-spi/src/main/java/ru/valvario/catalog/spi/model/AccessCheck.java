/*
 * Holds one node of a tree of access-check results: an optional allow flag, a descriptor string
 * and a list of child nodes of the same type, so a result can nest to any depth. Jackson builds
 * instances through the annotated constructor and writes them back through the annotated getters,
 * under the same hyphenated keys. The Builder reaches the same constructor one field at a time.
 * The fields are final but never checked, so any of them can be null.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.List;
import java.util.Objects;

@JsonTypeName("AccessCheck")
public class AccessCheck {
    /**
     * Boxed, so a missing "allowed" key deserializes to null, which stays distinct from true and
     * false.
     */
    private final Boolean allowed;
    private final String descriptor;
    /**
     * Holds the very list passed in, not a copy, so later changes to that list show through the
     * getter, equals and hashCode.
     */
    private final List<AccessCheck> childChecks;

    /**
     * Absent JSON keys arrive as null, and each element under "child-checks" is read back through
     * this same constructor.
     */
    @JsonCreator
    public AccessCheck(@JsonProperty("allowed") Boolean allowed,
                            @JsonProperty("descriptor") String descriptor,
                            @JsonProperty("child-checks") List<AccessCheck> childChecks) {
        this.allowed = allowed;
        this.descriptor = descriptor;
        this.childChecks = childChecks;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @JsonProperty("allowed")
    public Boolean getAllowed() {
        return allowed;
    }

    @JsonProperty("descriptor")
    public String getDescriptor() {
        return descriptor;
    }

    @JsonProperty("child-checks")
    public List<AccessCheck> getChildChecks() {
        return childChecks;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // Uses getClass rather than instanceof, so an instance of a subclass never equals a plain
        // AccessCheck.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final AccessCheck accessCheck = (AccessCheck) o;
        // The comparison recurses through the whole tree, since List.equals calls equals on each
        // child in order.
        return Objects.equals(allowed, accessCheck.allowed)
                &&  Objects.equals(descriptor, accessCheck.descriptor)
                && Objects.equals(childChecks, accessCheck.childChecks);
    }

    @Override
    public int hashCode() {
        // With all three fields null this yields 29791, that is ((1*31+0)*31+0)*31+0.
        return Objects.hash(allowed, descriptor, childChecks);
    }

    @Override
    public String toString() {
        // Each value sits in single quotes, with null printed as 'null'; child nodes print through
        // their own toString inside the list's brackets.
        return new StringBuilder()
            .append("AccessCheck")
            .append("{")
            .append("allowed=")
            .append("\'")
            .append(allowed)
            .append("\'")
            .append(", ")
            .append("descriptor=")
            .append("\'")
            .append(descriptor)
            .append("\'")
            .append(", ")
            .append("childChecks=")
            .append("\'")
            .append(childChecks)
            .append("\'")
            .append("}")
            .toString();
    }

    public static class Builder {
        private Boolean allowed;
        private String descriptor;
        private List<AccessCheck> childChecks;

        private Builder() {
        }

        public Builder setAllowed(final Boolean allowed) {
            this.allowed = allowed;
            return this;
        }

        public Builder setDescriptor(final String descriptor) {
            this.descriptor = descriptor;
            return this;
        }

        public Builder setChildChecks(final List<AccessCheck> childChecks) {
            this.childChecks = childChecks;
            return this;
        }

        /**
         * Can be called more than once: each call makes a new AccessCheck from the values held at
         * that moment, and unset values stay null.
         */
        public AccessCheck build() {
            return new AccessCheck(allowed, descriptor, childChecks);
        }
    }
}
