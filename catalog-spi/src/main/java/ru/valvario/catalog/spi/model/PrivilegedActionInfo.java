/*
 * Immutable JSON model with "action" and "securable-type"; Jackson reads it through the annotated
 * constructor, and the Builder builds it in code.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Objects;

/**
 * A privileged action caption and the securable type it applies to, null for actions bound to
 * no securable type.
 */
@JsonTypeName("PrivilegedActionInfo")
public class PrivilegedActionInfo {
    private final String action;
    /**
     * Both a missing "securable-type" and an explicit null land here as null, the unbound case;
     * the hyphenated name is set on both the constructor parameter and the getter and must stay in
     * step.
     */
    private final String securableType;

    @JsonCreator
    public PrivilegedActionInfo(@JsonProperty("action") String action,
                                @JsonProperty("securable-type") String securableType) {
        this.action = action;
        this.securableType = securableType;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @JsonProperty("action")
    public String getAction() {
        return action;
    }

    @JsonProperty("securable-type")
    public String getSecurableType() {
        return securableType;
    }

    /**
     * Two actions with the same caption differ when one is bound to a securable type and the other
     * is not, since securableType takes part in the null-safe comparison.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final PrivilegedActionInfo privilegedActionInfo = (PrivilegedActionInfo) o;
        return Objects.equals(action, privilegedActionInfo.action)
                && Objects.equals(securableType, privilegedActionInfo.securableType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(action, securableType);
    }

    /**
     * An unbound action prints securableType='null', the same as one whose type is the text null.
     */
    @Override
    public String toString() {
        return "PrivilegedActionInfo{" +
            "action='" + action + '\'' +
            ", securableType='" + securableType + '\'' +
            '}';
    }

    /**
     * Leaving setSecurableType uncalled builds an unbound action.
     */
    public static class Builder {
        private String action;
        private String securableType;

        private Builder() {
        }

        public Builder setAction(final String action) {
            this.action = action;
            return this;
        }

        public Builder setSecurableType(final String securableType) {
            this.securableType = securableType;
            return this;
        }

        public PrivilegedActionInfo build() {
            return new PrivilegedActionInfo(action, securableType);
        }
    }
}
