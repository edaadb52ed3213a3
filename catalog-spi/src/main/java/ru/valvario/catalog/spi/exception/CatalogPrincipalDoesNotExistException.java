/*
 * Reports a reference to a principal that is not present, under PRINCIPAL_DOESNT_EXIST.
 */
package ru.valvario.catalog.spi.exception;

import java.util.Map;

public class CatalogPrincipalDoesNotExistException extends CatalogException {
    public static final String PROPERTY_PRINCIPAL_NAME = "principal-name";

    /**
     * The principal name fills the quoted message, and toDetails puts it under the principal-name
     * key.
     */
    public CatalogPrincipalDoesNotExistException(String principalName) {
        super(
                CatalogErrorCode.PRINCIPAL_DOESNT_EXIST,
                String.format("Principal \"%s\" does not exist", principalName),
                toDetails(principalName));
    }

    public CatalogPrincipalDoesNotExistException(String message, Map<String, String> details) {
        super(CatalogErrorCode.PRINCIPAL_DOESNT_EXIST, message, details);
    }

    /**
     * Builds a single-entry immutable map; a null principalName throws a NullPointerException
     * here.
     */
    private static Map<String, String> toDetails(String principalName) {
        return Map.of(PROPERTY_PRINCIPAL_NAME, principalName);
    }
}
