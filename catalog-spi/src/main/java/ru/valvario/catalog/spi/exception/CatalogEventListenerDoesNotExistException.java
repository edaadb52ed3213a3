/*
 * Signals that a named event listener does not exist, always carrying the
 * EVENT_LISTENER_DOESNT_EXIST error code.
 */
package ru.valvario.catalog.spi.exception;

import java.util.Map;

public class CatalogEventListenerDoesNotExistException extends CatalogException {

    /**
     * Quotes the name inside the message and attaches no details; a null name is printed as null.
     */
    public CatalogEventListenerDoesNotExistException(String listenerName) {
        super(
                CatalogErrorCode.EVENT_LISTENER_DOESNT_EXIST,
                String.format("Event listener \"%s\" does not exist", listenerName)
        );
    }

    /**
     * Callers supply their own message and details while the error code stays fixed.
     */
    public CatalogEventListenerDoesNotExistException(String message, Map<String, String> details) {
        super(CatalogErrorCode.EVENT_LISTENER_DOESNT_EXIST, message, details);
    }
}
