/*
 * Signals that a security provider is stopping, under full code 9004. The name-based constructor
 * fills the message and details, and the other passes caller-supplied values through.
 */
package ru.valvario.catalog.spi.exception;

import java.util.Map;

public class CatalogSecurityProviderStoppingException extends CatalogException {
    /**
     * Key under which the provider name is stored in the error details.
     */
    public static final String PROPERTY_SECURITY_PROVIDER_NAME = "security-provider-name";

    /**
     * Map.of rejects null values, so a null name throws NullPointerException here.
     */
    public CatalogSecurityProviderStoppingException(String securityProviderName) {
        super(CatalogErrorCode.SECURITY_PROVIDER_STOPPING,
                String.format("Security provider \"%s\" is stopping", securityProviderName),
                Map.of(PROPERTY_SECURITY_PROVIDER_NAME, securityProviderName));
    }

    public CatalogSecurityProviderStoppingException(
            String errorMessage,
            Map<String, String> errorDetails
    ) {
        super(CatalogErrorCode.SECURITY_PROVIDER_STOPPING, errorMessage, errorDetails);
    }
}
