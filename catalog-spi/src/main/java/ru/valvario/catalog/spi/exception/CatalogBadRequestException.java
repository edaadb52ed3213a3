/*
 * Reports an invalid request under the BAD_REQUEST code, with optional cause or details.
 */
package ru.valvario.catalog.spi.exception;

import java.util.Map;

public class CatalogBadRequestException extends CatalogException {
    public CatalogBadRequestException(String message) {
        super(CatalogErrorCode.BAD_REQUEST, message);
    }

    public CatalogBadRequestException(String message, Throwable cause) {
        super(CatalogErrorCode.BAD_REQUEST, message, cause);
    }

    public CatalogBadRequestException(String message, Map<String, String> details) {
        // Passes a null cause explicitly, because the base class accepts message, cause and
        // details together only through its four-argument constructor.
        super(CatalogErrorCode.BAD_REQUEST, message, null, details);
    }
}
