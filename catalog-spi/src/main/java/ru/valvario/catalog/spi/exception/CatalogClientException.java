/*
 * Wraps client-side failures under CLIENT_ERROR, with or without an underlying cause.
 */
package ru.valvario.catalog.spi.exception;

public class CatalogClientException extends CatalogException {
    public CatalogClientException(String message) {
        super(CatalogErrorCode.CLIENT_ERROR, message);
    }

    public CatalogClientException(String message, Throwable cause) {
        super(CatalogErrorCode.CLIENT_ERROR, message, cause);
    }
}
