/*
 * Immutable JSON error body read by Jackson through the annotated constructor and written through
 * the three getters under "code", "message" and "details"; the Builder assembles the same object
 * field by field. Every field may be null, and the constructor stores its arguments as given,
 * without checks.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Map;
import java.util.Objects;

/**
 * Error body: the numeric CatalogErrorCode, the message and string details such as the
 * correlation id.
 */
@JsonTypeName("CatalogError")
public class CatalogError {
    private final Integer code;
    private final String message;
    /**
     * Stored by reference, so later changes to the caller's map show through getDetails, equals
     * and hashCode.
     */
    private final Map<String, String> details;

    @JsonCreator
    public CatalogError(@JsonProperty("code") Integer code,
                        @JsonProperty("message") String message,
                        @JsonProperty("details") Map<String, String> details) {
        this.code = code;
        this.message = message;
        this.details = details;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @JsonProperty("code")
    public Integer getCode() {
        return code;
    }

    @JsonProperty("message")
    public String getMessage() {
        return message;
    }

    @JsonProperty("details")
    public Map<String, String> getDetails() {
        return details;
    }

    /**
     * Compares all three fields with Objects.equals after an exact class check; maps compare by
     * entries, so two errors whose equal details sit in different map instances are equal.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final CatalogError catalogError = (CatalogError) o;
        return Objects.equals(code, catalogError.code)
                && Objects.equals(message, catalogError.message)
                && Objects.equals(details, catalogError.details);
    }

    @Override
    public int hashCode() {
        return Objects.hash(code, message, details);
    }

    /**
     * Every value is quoted, even the Integer code, e.g. code='1'; a null field prints as 'null'.
     */
    @Override
    public String toString() {
        return "CatalogError{" +
            "code='" + code + '\'' +
            ", message='" + message + '\'' +
            ", details='" + details + '\'' +
            '}';
    }

    /**
     * Fields start null; each setter returns the same builder, and build passes the current values
     * to the constructor, so one builder can produce several errors.
     */
    public static class Builder {
        private Integer code;
        private String message;
        private Map<String, String> details;

        private Builder() {
        }

        public Builder setCode(final Integer code) {
            this.code = code;
            return this;
        }

        public Builder setMessage(final String message) {
            this.message = message;
            return this;
        }

        public Builder setDetails(final Map<String, String> details) {
            this.details = details;
            return this;
        }

        public CatalogError build() {
            return new CatalogError(code, message, details);
        }
    }
}
