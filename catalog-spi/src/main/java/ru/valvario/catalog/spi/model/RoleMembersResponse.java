/*
 * Wraps the member list for a role under the items key. Each element is a RoleMemberInfo that
 * Jackson handles through its own annotations, so every item appears as an object with a
 * principal-name key. The list passed to the constructor or builder is stored as is, so the caller
 * and this object share the same list.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.List;
import java.util.Objects;

/**
 * Ответ с набором участников заданной роли.
 */
@JsonTypeName("RoleMembersResponse")
public class RoleMembersResponse
{
    private final List<RoleMemberInfo> items;

    @JsonCreator
    public RoleMembersResponse(
            @JsonProperty("items")
            List<RoleMemberInfo> items)
    {
        this.items = items;
    }

    public static Builder newBuilder()
    {
        return new Builder();
    }

    @JsonProperty("items")
        public List<RoleMemberInfo> getItems()
    {
        return this.items;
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
        RoleMembersResponse roleMembersResponse = (RoleMembersResponse) o;
        // Under the List contract, elements are compared pairwise in order through
        // RoleMemberInfo.equals, so the same members in a different order make two responses
        // unequal. A null list equals only another null list.
        return Objects.equals(this.items, roleMembersResponse.items);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(items);
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("RoleMembersResponse").append('{');
        sb.append("items='").append(items);
        sb.append('\'');
        sb.append('}');
        return sb.toString();
    }

    public static class Builder
    {
        private List<RoleMemberInfo> items;

        private Builder()
        {
        }

        public Builder setItems(List<RoleMemberInfo> items)
        {
            this.items = items;
            return this;
        }

        public RoleMembersResponse build()
        {
            return new RoleMembersResponse(items);
        }
    }
}
