/*
 * Pairs each OAuth error code with its wire string and the HTTP status to answer with. Jackson
 * reads codes through fromValue and writes them through toString, so both directions use the same
 * lowercase string.
 */
package ru.valvario.catalog.iceberg.oauth;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum OAuthErrorType
{
    INVALID_REQUEST("invalid_request", 400),
    INVALID_CLIENT("invalid_client", 400),
    INVALID_GRANT("invalid_grant", 400),
    UNAUTHORIZED_CLIENT("unauthorized_client", 401),
    UNSUPPORTED_GRANT_TYPE("unsupported_grant_type", 400),
    INVALID_SCOPE("invalid_scope", 400);

    private final String value;
    private final int httpCode;

    OAuthErrorType(String value, int httpCode) {
        this.value = value;
        this.httpCode = httpCode;
    }

    public int getHttpCode() {
        return httpCode;
    }

    /**
     * Linear scan over all constants. A null or unknown string matches none and raises
     * IllegalArgumentException; for example, "invalid_token" fails.
     */
    @JsonCreator
    public static OAuthErrorType fromValue(String valueStr)
    {
        for (OAuthErrorType value : values()) {
            if (value.value.equals(valueStr)) {
                return value;
            }
        }
        throw new IllegalArgumentException("Unexpected value '" + valueStr + "'");
    }

    @Override
    @JsonValue
    public String toString()
    {
        return value;
    }
}
