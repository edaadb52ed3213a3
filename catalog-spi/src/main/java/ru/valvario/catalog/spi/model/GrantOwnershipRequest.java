/*
 * Describes handing a Securable to a new owner, given by name, as an immutable pair that Jackson
 * maps to the keys "securable" and "new-owner-name". Construction always goes through the JSON
 * constructor, either directly or from the Builder. equals, hashCode and toString all work on the
 * same two fields.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Objects;

@JsonTypeName("GrantOwnershipRequest")
public class GrantOwnershipRequest {
    private final Securable securable;
    /**
     * A plain string with no format check; whatever the caller supplies is kept.
     */
    private final String newOwnerName;

    /**
     * A property missing from the JSON leaves the matching argument null.
     */
    @JsonCreator
    public GrantOwnershipRequest(@JsonProperty("securable") Securable securable,
                                 @JsonProperty("new-owner-name") String newOwnerName) {
        this.securable = securable;
        this.newOwnerName = newOwnerName;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @JsonProperty("securable")
    public Securable getSecurable() {
        return securable;
    }

    @JsonProperty("new-owner-name")
    public String getNewOwnerName() {
        return newOwnerName;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final GrantOwnershipRequest grantOwnershipRequest = (GrantOwnershipRequest) o;
        // Both fields must match, so the same securable with a different owner name is a different
        // request.
        return Objects.equals(securable, grantOwnershipRequest.securable)
                &&  Objects.equals(newOwnerName, grantOwnershipRequest.newOwnerName);
    }

    @Override
    public int hashCode() {
        // Hashes securable first and then the name; swapping the argument order would change every
        // hash value but not equality.
        return Objects.hash(securable, newOwnerName);
    }

    @Override
    public String toString() {
        // Each value is wrapped in single quotes, so a null owner shows as newOwnerName='null'.
        return new StringBuilder()
            .append("GrantOwnershipRequest")
            .append("{")
            .append("securable=")
            .append("\'")
            .append(securable)
            .append("\'")
            .append(", ")
            .append("newOwnerName=")
            .append("\'")
            .append(newOwnerName)
            .append("\'")
            .append("}")
            .toString();
    }

    public static class Builder {
        private Securable securable;
        private String newOwnerName;

        private Builder() {
        }

        public Builder setSecurable(final Securable securable) {
            this.securable = securable;
            return this;
        }

        public Builder setNewOwnerName(final String newOwnerName) {
            this.newOwnerName = newOwnerName;
            return this;
        }

        /**
         * Returns a new request on each call; calling it before any setter gives a request with
         * both fields null.
         */
        public GrantOwnershipRequest build() {
            return new GrantOwnershipRequest(securable, newOwnerName);
        }
    }
}
