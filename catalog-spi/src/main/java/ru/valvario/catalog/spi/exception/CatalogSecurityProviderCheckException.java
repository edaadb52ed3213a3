/*
 * Reports a failed security provider check under full code 9005. The name goes into both the
 * message and the details, while the check's own error text appears only in the message.
 */
package ru.valvario.catalog.spi.exception;

import java.util.Map;

public class CatalogSecurityProviderCheckException extends CatalogException {
    /**
     * Key under which the provider name is stored in the error details.
     */
    public static final String PROPERTY_SECURITY_PROVIDER_NAME = "security-provider-name";

    /**
     * Map.of rejects null values, so a null provider name throws NullPointerException before the
     * exception is built.
     */
    public CatalogSecurityProviderCheckException(String securityProviderName, String errorMessage) {
        super(CatalogErrorCode.SECURITY_PROVIDER_CHECK_ERROR,
                String.format("Security provider \"%s\" check failed: %s", securityProviderName, errorMessage),
                Map.of(PROPERTY_SECURITY_PROVIDER_NAME, securityProviderName));
    }

    public CatalogSecurityProviderCheckException(
            String errorMessage,
            Map<String, String> errorDetails
    ) {
        super(CatalogErrorCode.SECURITY_PROVIDER_CHECK_ERROR, errorMessage, errorDetails);
    }
}
