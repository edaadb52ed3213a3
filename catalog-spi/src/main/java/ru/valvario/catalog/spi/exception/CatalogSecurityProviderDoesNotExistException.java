/*
 * Signals that a named security provider is not found, under full code 9001. One constructor
 * derives message and details from the name, and the other accepts them directly.
 */
package ru.valvario.catalog.spi.exception;

import java.util.Map;

public class CatalogSecurityProviderDoesNotExistException extends CatalogException {
    /**
     * Key under which the provider name is stored in the error details.
     */
    public static final String PROPERTY_SECURITY_PROVIDER_NAME = "security-provider-name";

    /**
     * Map.of rejects null values, so a null name throws NullPointerException here.
     */
    public CatalogSecurityProviderDoesNotExistException(String securityProviderName) {
        super(CatalogErrorCode.SECURITY_PROVIDER_DOESNT_EXIST,
                String.format("Security provider \"%s\" does not exist", securityProviderName),
                Map.of(PROPERTY_SECURITY_PROVIDER_NAME, securityProviderName));
    }

    public CatalogSecurityProviderDoesNotExistException(
            String errorMessage,
            Map<String, String> errorDetails
    ) {
        super(CatalogErrorCode.SECURITY_PROVIDER_DOESNT_EXIST, errorMessage, errorDetails);
    }
}
