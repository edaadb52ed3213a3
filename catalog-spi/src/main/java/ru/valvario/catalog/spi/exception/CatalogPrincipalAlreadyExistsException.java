/*
 * Reports that a principal name is already taken, under PRINCIPAL_ALREADY_EXISTS.
 */
package ru.valvario.catalog.spi.exception;

import java.util.Map;

public class CatalogPrincipalAlreadyExistsException extends CatalogException {
    public static final String PROPERTY_PRINCIPAL_NAME = "principal-name";

    /**
     * The details map comes from the toDetails helper, which keeps the key name in one place for
     * this class.
     */
    public CatalogPrincipalAlreadyExistsException(String principalName) {
        super(
                CatalogErrorCode.PRINCIPAL_ALREADY_EXISTS,
                String.format("Principal \"%s\" already exists", principalName),
                toDetails(principalName));
    }

    public CatalogPrincipalAlreadyExistsException(String message, Map<String, String> details) {
        super(CatalogErrorCode.PRINCIPAL_ALREADY_EXISTS, message, details);
    }

    /**
     * Builds a single-entry immutable map; Map.of throws a NullPointerException for a null name.
     */
    private static Map<String, String> toDetails(String principalName) {
        return Map.of(PROPERTY_PRINCIPAL_NAME, principalName);
    }
}
