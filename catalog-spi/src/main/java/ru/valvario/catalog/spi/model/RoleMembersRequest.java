/*
 * Names the role whose members are wanted, through its only field, role-name. The value is kept as
 * given, with no check for null or blank. Jackson deserializes the request through the annotated
 * constructor and serializes it through the getter, and both use the same key.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Objects;

/**
 * Запрос на получение списка участников заданной роли.
 */
@JsonTypeName("RoleMembersRequest")
public class RoleMembersRequest
{
    private final String roleName;

    @JsonCreator
    public RoleMembersRequest(
            @JsonProperty("role-name")
            String roleName)
    {
        this.roleName = roleName;
    }

    public static Builder newBuilder()
    {
        return new Builder();
    }

    @JsonProperty("role-name")
        public String getRoleName()
    {
        return this.roleName;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) {
            return true;
        }
        // Comparing getClass makes a subclass instance unequal to this class even when the role
        // name is the same.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        RoleMembersRequest roleMembersRequest = (RoleMembersRequest) o;
        return Objects.equals(this.roleName, roleMembersRequest.roleName);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(roleName);
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("RoleMembersRequest").append('{');
        // The name is wrapped in quotes, so a null name prints as roleName='null'.
        sb.append("roleName='").append(roleName);
        sb.append('\'');
        sb.append('}');
        return sb.toString();
    }

    public static class Builder
    {
        private String roleName;

        private Builder()
        {
        }

        /**
         * A later call replaces the stored name; this is the builder's only field.
         */
        public Builder setRoleName(String roleName)
        {
            this.roleName = roleName;
            return this;
        }

        public RoleMembersRequest build()
        {
            return new RoleMembersRequest(roleName);
        }
    }
}
