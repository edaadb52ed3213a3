/*
 * Base for all catalog errors: an unchecked exception carrying an error code and an immutable,
 * key-sorted map of string details. getMessage prefixes the stored message with the code caption,
 * and getOriginalMessage returns the stored message without it.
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
        // Throwable sets the message from the cause here, so getMessage shows the caption followed
        // by the cause's toString().
        super(cause);
        this.errorCode = errorCode;
        this.details = normalizeDetails(details);
    }

    protected CatalogException(CatalogErrorCode errorCode, String message, Throwable cause) {
        this(errorCode, message, cause, Collections.emptyMap());
    }

    protected CatalogException(
            CatalogErrorCode errorCode,
            String message,
            Throwable cause,
            Map<String, String> details) {
        super(message, cause);
        this.errorCode = errorCode;
        this.details = normalizeDetails(details);
    }

    /**
     * Returns the stored message without the code prefix; with no message this may be null.
     */
    public String getOriginalMessage() {
        return super.getMessage();
    }

    @Override
    public String getMessage() {
        // Example: a BAD_REQUEST (code 1003) error with message "x" returns "CCE-00001003: x". A
        // null stored message appears as the text "null".
        return errorCode.getCodeCaption() + ": " + super.getMessage();
    }

    public CatalogErrorCode getErrorCode() {
        return errorCode;
    }

    public Map<String, String> getDetails() {
        return details;
    }

    /**
     * Null or empty input becomes a shared empty map. Other input is sorted by key through a
     * TreeMap, and a LinkedHashMap keeps that order; the TreeMap rejects null keys. The result is
     * unmodifiable and is a copy, so later changes to the caller's map do not show here.
     */
    private static Map<String, String> normalizeDetails(Map<String, String> details) {
        if (details == null || details.isEmpty()) {
            return Collections.emptyMap();
        } else {
            return Collections.unmodifiableMap(new LinkedHashMap<>(new TreeMap<>(details)));
        }
    }
}
