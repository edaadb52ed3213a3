/*
 * Signals an authentication failure with a fixed message under AUTHENTICATION_ERROR.
 */
package ru.valvario.catalog.spi.exception;

import java.util.Map;

public class CatalogAuthenticationException extends CatalogException {
    public CatalogAuthenticationException() {
        super(CatalogErrorCode.AUTHENTICATION_ERROR, "Authentication failure");
    }

    /**
     * Keeps the fixed message but attaches caller-supplied details.
     */
    public CatalogAuthenticationException(Map<String, String> details) {
        super(CatalogErrorCode.AUTHENTICATION_ERROR, "Authentication failure", details);
    }
}
