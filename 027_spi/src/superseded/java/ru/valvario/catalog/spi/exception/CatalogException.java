/*
 * Base unchecked exception for the catalog, carrying a CatalogErrorCode and a map of string
 * details alongside the usual message and cause. Every constructor stores the code and passes the
 * details through normalizeDetails. getMessage prefixes the text with the code caption, while
 * getOriginalMessage returns it unchanged.
 */
package ru.valvario.catalog.spi.exception;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

public abstract class CatalogException extends RuntimeException {

    private final CatalogErrorCode errorCode;
    private final Map<String, String> details;

    protected CatalogException(CatalogErrorCode errorCode, String message) {
        this(errorCode, message, Collections.emptyMap());
    }

    protected CatalogException(CatalogErrorCode errorCode, String message, Map<String, String> details) {
        super(message);
        this.errorCode = errorCode;
        this.details = normalizeDetails(details);
    }

    protected CatalogException(CatalogErrorCode errorCode, Throwable cause) {
        this(errorCode, cause, Collections.emptyMap());
    }

    protected CatalogException(CatalogErrorCode errorCode, Throwable cause, Map<String, String> details) {
        // When the cause is not null, Throwable(cause) sets the message to cause.toString(), so
        // getMessage then reads as CCE-00001002: followed by that text.
        super(cause);
        this.errorCode = errorCode;
        this.details = normalizeDetails(details);
    }

    protected CatalogException(CatalogErrorCode errorCode, String message, Throwable cause) {
        this(errorCode, message, cause, Collections.emptyMap());
    }

    protected CatalogException(CatalogErrorCode errorCode, String message, Throwable cause, Map<String, String> details) {
        super(message, cause);
        this.errorCode = errorCode;
        this.details = normalizeDetails(details);
    }

    private static Map<String, String> normalizeDetails(Map<String, String> details) {
        if (details == null || details.isEmpty()) {
            return Collections.emptyMap();
        } else {
            // TreeMap sorts the entries by key and LinkedHashMap keeps that order, so details
            // iterate alphabetically whatever map type the caller passed. A null key makes the
            // TreeMap throw NullPointerException. Null or empty input gets the immutable empty map
            // from Collections.emptyMap.
            return Collections.unmodifiableMap(new LinkedHashMap<>(new TreeMap<>(details)));
        }
    }

    public String getOriginalMessage() {
        return super.getMessage();
    }

    @Override
    public String getMessage() {
        return errorCode.getCodeCaption() + ": " + super.getMessage();
    }

    public CatalogErrorCode getErrorCode() {
        return errorCode;
    }

    /**
     * @return error details (if any).
     * @see CatalogAuthorizationException
     */
    public Map<String, String> getDetails() {
        return details;
    }
}
