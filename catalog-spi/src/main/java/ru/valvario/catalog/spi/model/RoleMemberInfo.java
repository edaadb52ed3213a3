/*
 * Represents one role member by a single nullable principal name under the principal-name key.
 * Jackson reads it through the annotated constructor and writes it through the annotated getter,
 * while code can create it through the nested builder.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Objects;

/**
 * Участник роли.
 */
@JsonTypeName("RoleMemberInfo")
public class RoleMemberInfo
{
    private final String principalName;

    @JsonCreator
    public RoleMemberInfo(
            @JsonProperty("principal-name")
            String principalName)
    {
        this.principalName = principalName;
    }

    public static Builder newBuilder()
    {
        return new Builder();
    }

    @JsonProperty("principal-name")
        public String getPrincipalName()
    {
        return this.principalName;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        RoleMemberInfo roleMemberInfo = (RoleMemberInfo) o;
        return Objects.equals(this.principalName, roleMemberInfo.principalName);
    }

    @Override
    public int hashCode()
    {
        // Objects.hash with one argument yields 31 plus the value's hash, so a member with a null
        // name hashes to 31.
        return Objects.hash(principalName);
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("RoleMemberInfo").append('{');
        sb.append("principalName='").append(principalName);
        sb.append('\'');
        sb.append('}');
        return sb.toString();
    }

    public static class Builder
    {
        private String principalName;

        private Builder()
        {
        }

        public Builder setPrincipalName(String principalName)
        {
            this.principalName = principalName;
            return this;
        }

        /**
         * Each call returns a new instance, so the builder can be reused; a null name passes
         * through unchanged.
         */
        public RoleMemberInfo build()
        {
            return new RoleMemberInfo(principalName);
        }
    }
}
