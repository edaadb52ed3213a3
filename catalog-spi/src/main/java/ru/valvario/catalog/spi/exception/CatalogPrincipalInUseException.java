/*
 * Reports that a user or role is still referenced by other catalog objects, under
 * PRINCIPAL_IN_USE_EXCEPTION.
 */
package ru.valvario.catalog.spi.exception;

import java.util.Map;

public class CatalogPrincipalInUseException extends CatalogException {
    public static final String PROPERTY_PRINCIPAL_NAME = "principal-name";

    /**
     * The name goes into the message and the details; Map.of rejects null.
     */
    public CatalogPrincipalInUseException(String principalName) {
        super(
                CatalogErrorCode.PRINCIPAL_IN_USE_EXCEPTION,
                String.format("Principal (user or role) \"%s\" is referenced by other catalog objects", principalName),
                Map.of(PROPERTY_PRINCIPAL_NAME, principalName));
    }

    public CatalogPrincipalInUseException(String message, Map<String, String> details) {
        super(CatalogErrorCode.PRINCIPAL_IN_USE_EXCEPTION, message, details);
    }
}
