/*
 * Signals a missing access token with the ACCESS_TOKEN_DOESNT_EXIST code, carrying the token id in
 * both the message and the details.
 */
package ru.valvario.catalog.spi.exception;

import java.util.Map;

public class CatalogAccessTokenDoesNotExistException extends CatalogException {
    public static final String PROPERTY_ACCESS_TOKEN_ID = "access-token-id";

    /**
     * The id goes into Map.of, so a null accessTokenId throws a NullPointerException before the
     * exception object exists.
     */
    public CatalogAccessTokenDoesNotExistException(String accessTokenId) {
        super(
                CatalogErrorCode.ACCESS_TOKEN_DOESNT_EXIST,
                String.format("Access token \"%s\" does not exist", accessTokenId),
                Map.of(PROPERTY_ACCESS_TOKEN_ID, accessTokenId));
    }

    /**
     * Takes the message and details as given, for example when rebuilding an error that was
     * received elsewhere.
     */
    public CatalogAccessTokenDoesNotExistException(String message, Map<String, String> details) {
        super(CatalogErrorCode.ACCESS_TOKEN_DOESNT_EXIST, message, details);
    }
}
