/*
 * Wraps a single nullable Boolean "success" flag as an immutable JSON value, built either by
 * Jackson through the annotated constructor or by the Builder.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Objects;

/**
 * Объект ответа провайдера разрешений
 */
@JsonTypeName("SecurityProviderCheckResponse")
public class SecurityProviderCheckResponse {

    /**
     * Boxed, so three states exist: true, false, or null when the JSON lacks the key. Unboxing a
     * null result to boolean throws a NullPointerException.
     */
    private final Boolean success;

    @JsonCreator
    public SecurityProviderCheckResponse(@JsonProperty("success") Boolean success) {
        this.success = success;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @JsonProperty("success")
    public Boolean getSuccess() {
        return this.success;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SecurityProviderCheckResponse securityProviderCheckResponse = (SecurityProviderCheckResponse) o;
        return Objects.equals(this.success, securityProviderCheckResponse.success);
    }

    @Override
    public int hashCode() {
        // Objects.hash with one argument gives 31 plus the Boolean's hash: 1262 for true, 1268 for
        // false, and 31 for null.
        return Objects.hash(success);
    }

    @Override
    public String toString() {
        return "SecurityProviderCheckResponse{" +
               "success='" + this.success + '\'' +
               '}';
    }

    /**
     * If setSuccess is never called, build produces a response whose success is null.
     */
    public static class Builder {

        private Boolean success;

        private Builder() {
        }

        public Builder setSuccess(Boolean success) {
            this.success = success;
            return this;
        }

        public SecurityProviderCheckResponse build() {
            return new SecurityProviderCheckResponse(success);
        }
    }
}
