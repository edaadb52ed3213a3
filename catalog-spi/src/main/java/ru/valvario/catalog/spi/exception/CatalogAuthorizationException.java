package ru.valvario.catalog.spi.exception;

import java.util.Map;

/**
 * Indicates that a principal is not authorized to perform an action related to Cedrus Catalog.
 * <p>
 * Order of detail properties
 * <ol>
 *     <li>Action name ({@link #PROPERTY_ACTION_NAME})</li>
 * </ol>
 */
public class CatalogAuthorizationException extends CatalogException {

    public static final String PROPERTY_ACTION_NAME = "action-name";

    public CatalogAuthorizationException(String principalName, String actionName) {
        // Map.of throws NullPointerException for a null actionName. The principal name appears
        // only in the message, not in the details.
        this(String.format("Action \"%s\" is not allowed for principal \"%s\"", actionName, principalName), Map.of(PROPERTY_ACTION_NAME, actionName));
    }

    public CatalogAuthorizationException(String message, Map<String, String> details) {
        super(CatalogErrorCode.AUTHORIZATION_ERROR, message, details);
    }
}
