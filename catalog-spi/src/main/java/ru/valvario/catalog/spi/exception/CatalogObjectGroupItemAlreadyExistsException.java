/*
 * Signals that an object group item already exists, tagged with OBJECT_GROUP_ITEM_ALREADY_EXISTS,
 * whose full code is 6 * 1000 + 5 = 6005.
 */
package ru.valvario.catalog.spi.exception;

import java.util.Map;

public class CatalogObjectGroupItemAlreadyExistsException extends CatalogException {
    /**
     * Uses a fixed message and passes no error details, unlike the second constructor.
     */
    public CatalogObjectGroupItemAlreadyExistsException() {
        super(CatalogErrorCode.OBJECT_GROUP_ITEM_ALREADY_EXISTS,
                "Iceberg object group item already exists");
    }

    public CatalogObjectGroupItemAlreadyExistsException(
            String errorMessage,
            Map<String, String> errorDetails
    ) {
        super(CatalogErrorCode.OBJECT_GROUP_ITEM_ALREADY_EXISTS, errorMessage, errorDetails);
    }
}
