/*
 * Shared parent for Iceberg exceptions, passing the error code and a message, details, a cause or
 * a message with a cause straight to CatalogException. All constructors are protected, so only
 * subclasses and classes in this package can create one.
 */
package ru.valvario.catalog.spi.exception.iceberg;

import java.util.Map;

import ru.valvario.catalog.spi.exception.CatalogErrorCode;
import ru.valvario.catalog.spi.exception.CatalogException;

public class AbstractIcebergCatalogException extends CatalogException {

    protected AbstractIcebergCatalogException(CatalogErrorCode errorCode, String message) {
        super(errorCode, message);
    }

    protected AbstractIcebergCatalogException(CatalogErrorCode errorCode, String message, Map<String, String> details) {
        super(errorCode, message, details);
    }

    protected AbstractIcebergCatalogException(CatalogErrorCode errorCode, Throwable cause) {
        super(errorCode, cause);
    }

    protected AbstractIcebergCatalogException(CatalogErrorCode errorCode, String message, Throwable cause) {
        super(errorCode, message, cause);
    }
}
