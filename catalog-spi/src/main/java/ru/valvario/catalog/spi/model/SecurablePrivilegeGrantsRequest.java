/*
 * Asks for the privileges granted on one object, described by a nested Securable under the
 * securable key. Jackson reads and writes that nested value as a JSON object using Securable's own
 * kebab-case keys. The request has no fields of its own, so its equality and hash follow the
 * wrapped descriptor.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Objects;

/**
 * Запрос на список привилегий, предоставленных на защищаемую сущность.
 */
@JsonTypeName("SecurablePrivilegeGrantsRequest")
public class SecurablePrivilegeGrantsRequest
{
    private final Securable securable;

    @JsonCreator
    public SecurablePrivilegeGrantsRequest(
            @JsonProperty("securable")
            Securable securable)
    {
        this.securable = securable;
    }

    public static Builder newBuilder()
    {
        return new Builder();
    }

    @JsonProperty("securable")
        public Securable getSecurable()
    {
        return this.securable;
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
        SecurablePrivilegeGrantsRequest securablePrivilegeGrantsRequest = (SecurablePrivilegeGrantsRequest) o;
        // Delegates to Securable.equals, so two requests match only when all eleven descriptor
        // fields match; two requests that both have a null descriptor are also equal.
        return Objects.equals(this.securable, securablePrivilegeGrantsRequest.securable);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(securable);
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("SecurablePrivilegeGrantsRequest").append('{');
        // The nested descriptor's own toString output is embedded between quotes, producing
        // securable='Securable{...}'.
        sb.append("securable='").append(securable);
        sb.append('\'');
        sb.append('}');
        return sb.toString();
    }

    public static class Builder
    {
        private Securable securable;

        private Builder()
        {
        }

        public Builder setSecurable(Securable securable)
        {
            this.securable = securable;
            return this;
        }

        public SecurablePrivilegeGrantsRequest build()
        {
            return new SecurablePrivilegeGrantsRequest(securable);
        }
    }
}
