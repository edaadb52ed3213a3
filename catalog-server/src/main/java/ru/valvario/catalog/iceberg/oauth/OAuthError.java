/*
 * Immutable JSON body holding an OAuth error code and description, which Jackson maps to the
 * "error" and "error_description" fields; the code travels as its wire string through
 * OAuthErrorType.
 */
package ru.valvario.catalog.iceberg.oauth;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class OAuthError
{
    private final OAuthErrorType error;
    private final String errorDescription;

    @JsonCreator
    public OAuthError(
            @JsonProperty("error") OAuthErrorType error,
            @JsonProperty("error_description") String errorDescription)
    {
        this.error = error;
        this.errorDescription = errorDescription;
    }

    @JsonProperty("error")
    public OAuthErrorType getError() {
        return error;
    }

    @JsonProperty("error_description")
    public String getErrorDescription() {
        return errorDescription;
    }
}
