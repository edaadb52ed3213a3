/*
 * Reports the result of an update as a single Boolean under the updated key. Jackson reads it
 * through the annotated constructor and writes it through the getter, and the builder creates it
 * from code.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Objects;

@JsonTypeName("UpdateResponse")
public class UpdateResponse
{
    /**
     * Boxed so the flag can be true, false or null, the last for example when the key is absent
     * from the JSON; unboxing a null value throws NullPointerException.
     */
    private final Boolean updated;

    @JsonCreator
    public UpdateResponse(
            @JsonProperty("updated")
            Boolean updated)
    {
        this.updated = updated;
    }

    public static Builder newBuilder()
    {
        return new Builder();
    }

    @JsonProperty("updated")
        public Boolean getUpdated()
    {
        return this.updated;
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
        UpdateResponse updateResponse = (UpdateResponse) o;
        return Objects.equals(this.updated, updateResponse.updated);
    }

    @Override
    public int hashCode()
    {
        // With one argument the hash is 31 plus the value's hash: Boolean.TRUE gives 31 + 1231 =
        // 1262, Boolean.FALSE gives 31 + 1237 = 1268, and null gives 31.
        return Objects.hash(updated);
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("UpdateResponse").append('{');
        sb.append("updated='").append(updated);
        sb.append('\'');
        sb.append('}');
        return sb.toString();
    }

    public static class Builder
    {
        private Boolean updated;

        private Builder()
        {
        }

        public Builder setUpdated(Boolean updated)
        {
            this.updated = updated;
            return this;
        }

        public UpdateResponse build()
        {
            return new UpdateResponse(updated);
        }
    }
}
