/*
 * Lists the kinds of securable objects. Each kind has a lowercase caption and an optional parent,
 * and together they form a tree rooted at the metastore. A static map is built once from all the
 * constants, and resolveByCaption uses it to turn free text into a constant, rejecting blank or
 * unknown input as a bad request.
 */
package ru.valvario.catalog.core.security.authorization.securable;

import com.google.common.collect.ImmutableMap;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import ru.valvario.catalog.spi.exception.CatalogBadRequestException;

public enum SecurableType {
    /**
     * Only the metastore has no parent; for example, the table chain runs table, namespace,
     * catalog, metastore.
     */
    SECURABLE_TYPE_METASTORE("metastore", Optional.empty()),
    /**
     * Each parent must be declared above its child, because an enum constant's arguments may only
     * refer to constants that are already declared.
     */
    SECURABLE_TYPE_PRINCIPAL("principal", Optional.of(SECURABLE_TYPE_METASTORE)),
    SECURABLE_TYPE_FILE_SYSTEM("file-system", Optional.of(SECURABLE_TYPE_METASTORE)),
    SECURABLE_TYPE_CATALOG("catalog", Optional.of(SECURABLE_TYPE_METASTORE)),
    SECURABLE_TYPE_NAMESPACE("namespace", Optional.of(SECURABLE_TYPE_CATALOG)),
    SECURABLE_TYPE_TABLE("table", Optional.of(SECURABLE_TYPE_NAMESPACE)),
    SECURABLE_TYPE_VIEW("view", Optional.of(SECURABLE_TYPE_NAMESPACE)),
    SECURABLE_TYPE_MATERIALIZED_VIEW("materialized-view", Optional.of(SECURABLE_TYPE_NAMESPACE)),
    SECURABLE_TYPE_OBJECT_GROUP("object-group", Optional.of(SECURABLE_TYPE_METASTORE)),
    SECURABLE_TYPE_COMPUTE_ENGINE("compute-engine", Optional.of(SECURABLE_TYPE_METASTORE)),
    SECURABLE_TYPE_JOB("job", Optional.of(SECURABLE_TYPE_COMPUTE_ENGINE)),
    SECURABLE_TYPE_SECURITY_PROVIDER("security-provider", Optional.of(SECURABLE_TYPE_METASTORE)),
    SECURABLE_TYPE_EVENT_LISTENER("event-listener", Optional.of(SECURABLE_TYPE_METASTORE)),
    SECURABLE_TYPE_MAINTENANCE_POLICY("maintenance-policy", Optional.of(SECURABLE_TYPE_METASTORE));

    private static final Map<String, SecurableType> CAPTION_TO_TYPE;

    static {
        var captionToActionBuilder = ImmutableMap.<String, SecurableType>builder();

        for (var value : SecurableType.values()) {
            captionToActionBuilder.put(value.caption(), value);
        }

        // buildOrThrow fails class initialization if two constants share a caption, so captions
        // must stay unique.
        CAPTION_TO_TYPE = captionToActionBuilder.buildOrThrow();
    }

    private final String caption;
    private final Optional<SecurableType> parent;

    SecurableType(String caption, Optional<SecurableType> parent) {
        this.caption = caption;
        this.parent = parent;
    }

    public String caption() {
        return caption;
    }

    public Optional<SecurableType> parent() {
        return parent;
    }

    /**
     * The input is trimmed and lowercased with Locale.ROOT, so " Table " resolves to
     * SECURABLE_TYPE_TABLE whatever the default locale's case rules are.
     */
    public static SecurableType resolveByCaption(String caption) {
        if (caption != null) {
            caption = caption.trim().toLowerCase(Locale.ROOT);
        }

        // Null input, empty input and whitespace-only input all reach this rejection.
        if (caption == null || caption.isEmpty()) {
            throw new CatalogBadRequestException("Securable type cannot be empty");
        }

        var action = CAPTION_TO_TYPE.get(caption);
        if (action == null) {
            throw new CatalogBadRequestException("Unknown securable type action: " + caption);
        }

        return action;
    }
}
