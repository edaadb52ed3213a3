/*
 * Reports a missing privilege as an AUTHORIZATION_ERROR, recording the privilege name both in the
 * message text and in the details map.
 */
package ru.valvario.catalog.spi.exception;

import java.util.Map;

import ru.valvario.catalog.spi.security.CatalogPrivilege;

public class CatalogAuthorizationException extends CatalogException {
    /**
     * This key in the details map holds the privilege name.
     */
    public static final String PROPERTY_PRIVILEGE_NAME = "privilege-name";

    public CatalogAuthorizationException(CatalogPrivilege privilege) {
        // Delegates using the privilege's caption, so the message and details show the caption
        // rather than the enum constant.
        this(privilege.getCaption());
    }

    /**
     * Map.of rejects a null value, so a null privilegeName fails here with a NullPointerException.
     */
    public CatalogAuthorizationException(String privilegeName) {
        super(
                CatalogErrorCode.AUTHORIZATION_ERROR,
                String.format("Insufficient privilege \"%s\"", privilegeName),
                Map.of(PROPERTY_PRIVILEGE_NAME, privilegeName));
    }

    public CatalogAuthorizationException(String message, Map<String, String> details) {
        super(CatalogErrorCode.AUTHORIZATION_ERROR, message, details);
    }
}
