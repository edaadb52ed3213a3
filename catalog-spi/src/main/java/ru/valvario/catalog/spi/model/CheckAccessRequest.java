/*
 * Carries one access question as a value object: a principal name, an action string and the
 * Securable it targets. Jackson reads and writes it under the keys "principal-name", "action" and
 * "securable". Instances come from the JSON constructor or from the Builder, whose build passes
 * its three held values straight to that constructor. No field is validated, so each may be null.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Objects;

@JsonTypeName("CheckAccessRequest")
public class CheckAccessRequest {
    private final String principalName;
    private final String action;
    /**
     * Equality, hashing and printing of this field rely on Securable's own methods, which this
     * class calls as they are.
     */
    private final Securable securable;

    /**
     * JSON keys are hyphenated while the Java names are camel case. The getters carry the same key
     * names, so a written request reads back into an equal object.
     */
    @JsonCreator
    public CheckAccessRequest(@JsonProperty("principal-name") String principalName,
                              @JsonProperty("action") String action,
                              @JsonProperty("securable") Securable securable) {
        this.principalName = principalName;
        this.action = action;
        this.securable = securable;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @JsonProperty("principal-name")
    public String getPrincipalName() {
        return principalName;
    }

    @JsonProperty("action")
    public String getAction() {
        return action;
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
        // The runtime classes must match exactly, so a subclass instance is never equal to this
        // class.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final CheckAccessRequest checkAccessRequest = (CheckAccessRequest) o;
        // Objects.equals treats two nulls as equal, so two requests built with nothing set are
        // equal.
        return Objects.equals(principalName, checkAccessRequest.principalName)
                &&  Objects.equals(action, checkAccessRequest.action)
                && Objects.equals(securable, checkAccessRequest.securable);
    }

    @Override
    public int hashCode() {
        // Stays consistent with equals because it hashes the same three fields.
        return Objects.hash(principalName, action, securable);
    }

    @Override
    public String toString() {
        // Output looks like CheckAccessRequest{principalName='u1', action='read',
        // securable='null'} when no securable was set.
        return new StringBuilder()
            .append("CheckAccessRequest")
            .append("{")
            .append("principalName=")
            .append("\'")
            .append(principalName)
            .append("\'")
            .append(", ")
            .append("action=")
            .append("\'")
            .append(action)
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
        private String action;
        private Securable securable;

        /**
         * Private, so newBuilder is the only way to obtain a builder.
         */
        private Builder() {
        }

        public Builder setPrincipalName(final String principalName) {
            this.principalName = principalName;
            return this;
        }

        public Builder setAction(final String action) {
            this.action = action;
            return this;
        }

        public Builder setSecurable(final Securable securable) {
            this.securable = securable;
            return this;
        }

        /**
         * Builder fields are not cleared after a build, so further setter calls followed by
         * another build produce a second, separate request.
         */
        public CheckAccessRequest build() {
            return new CheckAccessRequest(principalName, action, securable);
        }
    }
}
