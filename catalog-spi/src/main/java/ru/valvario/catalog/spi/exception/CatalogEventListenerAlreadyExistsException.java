/*
 * Signals that a named event listener already exists, always carrying the
 * EVENT_LISTENER_ALREADY_EXISTS error code.
 */
package ru.valvario.catalog.spi.exception;

import java.util.Map;

public class CatalogEventListenerAlreadyExistsException extends CatalogException {

    /**
     * Quotes the name inside the message; String.format renders a null name as the text null.
     */
    public CatalogEventListenerAlreadyExistsException(String listenerName) {
        super(
                CatalogErrorCode.EVENT_LISTENER_ALREADY_EXISTS,
                String.format("Event listener \"%s\" already exists", listenerName)
        );
    }

    /**
     * Callers supply their own message and details while the error code stays fixed.
     */
    public CatalogEventListenerAlreadyExistsException(String message, Map<String, String> details) {
        super(CatalogErrorCode.EVENT_LISTENER_ALREADY_EXISTS, message, details);
    }
}
