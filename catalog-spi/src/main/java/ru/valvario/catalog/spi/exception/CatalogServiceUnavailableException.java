/*
 * Carries the SERVICE_UNAVAILABLE code. One constructor passes only a message up to
 * CatalogException, and the other also attaches a details map.
 */
package ru.valvario.catalog.spi.exception;

import java.util.Map;

/**
 * Throw this if the catalog is not (temporarily) available.
 */
public class CatalogServiceUnavailableException extends CatalogException {

    public CatalogServiceUnavailableException(String message) {
        super(CatalogErrorCode.SERVICE_UNAVAILABLE, message);
    }

    public CatalogServiceUnavailableException(String message, Map<String, String> details) {
        super(CatalogErrorCode.SERVICE_UNAVAILABLE, message, details);
    }
}
