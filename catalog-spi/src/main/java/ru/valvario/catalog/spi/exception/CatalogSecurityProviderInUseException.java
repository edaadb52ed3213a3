/*
 * Signals that a security provider cannot be changed because it is used for user authentication,
 * under full code 9003. The name-based constructor fills the message and details.
 */
package ru.valvario.catalog.spi.exception;

import java.util.Map;

public class CatalogSecurityProviderInUseException extends CatalogException {
    /**
     * Key under which the provider name is stored in the error details.
     */
    public static final String PROPERTY_SECURITY_PROVIDER_NAME = "security-provider-name";

    /**
     * Map.of rejects null values, so a null name throws NullPointerException here.
     */
    public CatalogSecurityProviderInUseException(String securityProviderName) {
        super(CatalogErrorCode.SECURITY_PROVIDER_IN_USE,
                String.format("Security provider \"%s\" is used for user authentication", securityProviderName),
                Map.of(PROPERTY_SECURITY_PROVIDER_NAME, securityProviderName));
    }

    public CatalogSecurityProviderInUseException(
            String errorMessage,
            Map<String, String> errorDetails
    ) {
        super(CatalogErrorCode.SECURITY_PROVIDER_IN_USE, errorMessage, errorDetails);
    }
}
