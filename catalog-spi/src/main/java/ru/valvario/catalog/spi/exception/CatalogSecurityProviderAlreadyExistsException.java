/*
 * Signals that a named security provider already exists, under full code 9002. One constructor
 * builds the message and details from the name, and the other takes both as given.
 */
package ru.valvario.catalog.spi.exception;

import java.util.Map;

public class CatalogSecurityProviderAlreadyExistsException extends CatalogException {
    /**
     * Key under which the provider name is stored in the error details.
     */
    public static final String PROPERTY_SECURITY_PROVIDER_NAME = "security-provider-name";

    /**
     * Map.of rejects null values, so a null name throws NullPointerException here.
     */
    public CatalogSecurityProviderAlreadyExistsException(String securityProviderName) {
        super(CatalogErrorCode.SECURITY_PROVIDER_ALREADY_EXISTS,
                String.format("Security provider \"%s\" already exists", securityProviderName),
                Map.of(PROPERTY_SECURITY_PROVIDER_NAME, securityProviderName));
    }

    public CatalogSecurityProviderAlreadyExistsException(
            String errorMessage,
            Map<String, String> errorDetails
    ) {
        super(CatalogErrorCode.SECURITY_PROVIDER_ALREADY_EXISTS, errorMessage, errorDetails);
    }
}
