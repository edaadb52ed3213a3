/*
 * Wraps the root node of an AccessCheck tree as the answer to an access check, under the single
 * JSON key "root-check". The Builder and the JSON constructor both end in the same one-argument
 * constructor. The tree below the root is held by reference.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Objects;

@JsonTypeName("CheckAccessResponse")
public class CheckAccessResponse {
    private final AccessCheck rootCheck;

    @JsonCreator
    public CheckAccessResponse(@JsonProperty("root-check") AccessCheck rootCheck) {
        this.rootCheck = rootCheck;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @JsonProperty("root-check")
    public AccessCheck getRootCheck() {
        return rootCheck;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final CheckAccessResponse checkAccessResponse = (CheckAccessResponse) o;
        // Equality goes as deep as AccessCheck.equals, which recurses through every child node.
        return Objects.equals(rootCheck, checkAccessResponse.rootCheck);
    }

    @Override
    public int hashCode() {
        // Objects.hash of a single value is 31 plus that value's hash, so a null root yields 31.
        return Objects.hash(rootCheck);
    }

    @Override
    public String toString() {
        // The root's toString is nested inside the output, so a deep tree prints as one long line.
        return new StringBuilder()
            .append("CheckAccessResponse")
            .append("{")
            .append("rootCheck=")
            .append("\'")
            .append(rootCheck)
            .append("\'")
            .append("}")
            .toString();
    }

    public static class Builder {
        private AccessCheck rootCheck;

        private Builder() {
        }

        public Builder setRootCheck(final AccessCheck rootCheck) {
            this.rootCheck = rootCheck;
            return this;
        }

        public CheckAccessResponse build() {
            return new CheckAccessResponse(rootCheck);
        }
    }
}
