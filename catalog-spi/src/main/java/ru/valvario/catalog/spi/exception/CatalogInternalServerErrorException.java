/*
 * Reports an unexpected server-side failure under INTERNAL_SERVER_ERROR, with a cause or with
 * details.
 */
package ru.valvario.catalog.spi.exception;

import java.util.Map;

public class CatalogInternalServerErrorException extends CatalogException {
    public CatalogInternalServerErrorException(String message) {
        super(CatalogErrorCode.INTERNAL_SERVER_ERROR, message);
    }

    public CatalogInternalServerErrorException(String message, Throwable cause) {
        super(CatalogErrorCode.INTERNAL_SERVER_ERROR, message, cause);
    }

    public CatalogInternalServerErrorException(String message, Map<String, String> details) {
        // A null cause is passed so that details can be supplied through the base class's
        // four-argument constructor.
        super(CatalogErrorCode.INTERNAL_SERVER_ERROR, message, null, details);
    }
}
