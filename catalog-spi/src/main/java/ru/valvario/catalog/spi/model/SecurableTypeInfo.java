/*
 * Pairs the type name of a securable object with the type name of its parent, as two nullable
 * strings under the securable-type and parent-securable-type keys. Jackson builds it through the
 * annotated constructor and writes it through the two getters, while the nested builder reaches
 * the same constructor from code. Nothing links the two values, so the class accepts a missing
 * parent or a parent type equal to the type itself.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Objects;

/**
 * Тип защищаемой сущности и тип её родительской сущности.
 */
@JsonTypeName("SecurableTypeInfo")
public class SecurableTypeInfo
{
    private final String securableType;
    private final String parentSecurableType;

    @JsonCreator
    public SecurableTypeInfo(
            @JsonProperty("securable-type")
            String securableType,
            @JsonProperty("parent-securable-type")
            String parentSecurableType)
    {
        // Both values are kept exactly as given, with no normalisation, so the same type name
        // written in a different case produces an unequal instance.
        this.securableType = securableType;
        this.parentSecurableType = parentSecurableType;
    }

    public static Builder newBuilder()
    {
        return new Builder();
    }

    @JsonProperty("securable-type")
        public String getSecurableType()
    {
        return this.securableType;
    }

    @JsonProperty("parent-securable-type")
        public String getParentSecurableType()
    {
        return this.parentSecurableType;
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
        SecurableTypeInfo securableTypeInfo = (SecurableTypeInfo) o;
        // Both fields must match, so the same two type names with their roles swapped form a
        // different pair and compare unequal.
        return Objects.equals(this.securableType, securableTypeInfo.securableType) &&
                Objects.equals(this.parentSecurableType, securableTypeInfo.parentSecurableType);
    }

    @Override
    public int hashCode()
    {
        // Objects.hash depends on argument order, so swapping the two values generally changes the
        // hash as well.
        return Objects.hash(securableType, parentSecurableType);
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("SecurableTypeInfo").append('{');
        sb.append("securableType='").append(securableType);
        sb.append('\'');
        sb.append(", parentSecurableType='").append(parentSecurableType);
        sb.append('\'');
        sb.append('}');
        return sb.toString();
    }

    public static class Builder
    {
        private String securableType;
        private String parentSecurableType;

        private Builder()
        {
        }

        public Builder setSecurableType(String securableType)
        {
            this.securableType = securableType;
            return this;
        }

        public Builder setParentSecurableType(String parentSecurableType)
        {
            this.parentSecurableType = parentSecurableType;
            return this;
        }

        public SecurableTypeInfo build()
        {
            return new SecurableTypeInfo(securableType, parentSecurableType);
        }
    }
}
