/*
 * Returns the list of securable type pairs under the items key, with each element a
 * SecurableTypeInfo carrying its own type and parent-type keys. Jackson fills the list through the
 * annotated constructor, and the builder does the same from code; both store the given list
 * reference without copying it.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.List;
import java.util.Objects;

/**
 * Ответ со списком типов защищаемых сущностей.
 */
@JsonTypeName("SecurableTypesResponse")
public class SecurableTypesResponse
{
    private final List<SecurableTypeInfo> items;

    @JsonCreator
    public SecurableTypesResponse(
            @JsonProperty("items")
            List<SecurableTypeInfo> items)
    {
        this.items = items;
    }

    public static Builder newBuilder()
    {
        return new Builder();
    }

    @JsonProperty("items")
        public List<SecurableTypeInfo> getItems()
    {
        // Returns the stored list itself, so changes made through it alter this response and its
        // equals and hashCode results.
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
        SecurableTypesResponse securableTypesResponse = (SecurableTypesResponse) o;
        // Following the List contract, elements are compared one by one in order, each pair
        // through SecurableTypeInfo.equals.
        return Objects.equals(this.items, securableTypesResponse.items);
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
        sb.append("SecurableTypesResponse").append('{');
        sb.append("items='").append(items);
        sb.append('\'');
        sb.append('}');
        return sb.toString();
    }

    public static class Builder
    {
        private List<SecurableTypeInfo> items;

        private Builder()
        {
        }

        public Builder setItems(List<SecurableTypeInfo> items)
        {
            this.items = items;
            return this;
        }

        public SecurableTypesResponse build()
        {
            return new SecurableTypesResponse(items);
        }
    }
}
