/*
 * Carries the UNSUPPORTED_OPERATION code. It can be built with a message alone, or with a message
 * and a details map for extra context.
 */
package ru.valvario.catalog.spi.exception;

import java.util.Map;

public class CatalogUnsupportedOperationException extends CatalogException {

    public CatalogUnsupportedOperationException(String message) {
        super(CatalogErrorCode.UNSUPPORTED_OPERATION, message);
    }

    public CatalogUnsupportedOperationException(String message, Map<String, String> details) {
        super(CatalogErrorCode.UNSUPPORTED_OPERATION, message, details);
    }
}
