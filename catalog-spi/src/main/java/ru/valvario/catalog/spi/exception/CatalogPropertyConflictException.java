/*
 * Reports a property that one request both removes and adds, under the generic
 * UNPROCESSABLE_ENTITY code instead of a dedicated code.
 */
package ru.valvario.catalog.spi.exception;

import java.util.Map;

public class CatalogPropertyConflictException extends CatalogException {
    public static final String PROPERTY_PROPERTY_NAME = "property-name";

    /**
     * The property name fills the message and the single details entry; a null name fails in
     * Map.of.
     */
    public CatalogPropertyConflictException(String propertyName) {
        super(
                CatalogErrorCode.UNPROCESSABLE_ENTITY,
                String.format("Property \"%s\" is both removed and added", propertyName),
                Map.of(PROPERTY_PROPERTY_NAME, propertyName));
    }

    public CatalogPropertyConflictException(String message, Map<String, String> details) {
        super(CatalogErrorCode.UNPROCESSABLE_ENTITY, message, details);
    }
}
