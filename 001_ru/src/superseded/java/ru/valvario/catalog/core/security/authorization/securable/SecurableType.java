/*
 * Enumerates the kinds of securable objects, each with a lowercase caption and an optional parent
 * kind, so the constants form a tree whose only root is the metastore, for example table to
 * namespace to catalog to metastore. A static block indexes every constant by caption once all
 * constants exist. resolveByCaption uses that index to turn user text into a constant, or rejects
 * the text as a bad request.
 */
package ru.valvario.catalog.core.security.authorization.securable;

import com.google.common.collect.ImmutableMap;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import ru.valvario.catalog.spi.exception.CatalogBadRequestException;

public enum SecurableType
{
    /**
     * A parent must be a constant declared above its child, because it is passed to the
     * constructor while the enum constants are still being created in order.
     */
    SECURABLE_TYPE_METASTORE("metastore", Optional.empty()),

    SECURABLE_TYPE_PRINCIPAL("principal", Optional.of(SECURABLE_TYPE_METASTORE)),

    SECURABLE_TYPE_FILE_SYSTEM("file-system", Optional.of(SECURABLE_TYPE_METASTORE)),

    // Catalogs
    SECURABLE_TYPE_CATALOG("catalog", Optional.of(SECURABLE_TYPE_METASTORE)),
    SECURABLE_TYPE_NAMESPACE("namespace", Optional.of(SECURABLE_TYPE_CATALOG)),

    // Catalog objects
    SECURABLE_TYPE_TABLE("table", Optional.of(SECURABLE_TYPE_NAMESPACE)),
    SECURABLE_TYPE_VIEW("view", Optional.of(SECURABLE_TYPE_NAMESPACE)),
    SECURABLE_TYPE_MATERIALIZED_VIEW("materialized-view", Optional.of(SECURABLE_TYPE_NAMESPACE)),

    SECURABLE_TYPE_OBJECT_GROUP("object-group", Optional.of(SECURABLE_TYPE_METASTORE)),
    SECURABLE_TYPE_COMPUTE_ENGINE("compute-engine", Optional.of(SECURABLE_TYPE_METASTORE)),

    // Compute engine objects
    SECURABLE_TYPE_JOB("job", Optional.of(SECURABLE_TYPE_COMPUTE_ENGINE)),

    // Authentication
    SECURABLE_TYPE_SECURITY_PROVIDER("security-provider", Optional.of(SECURABLE_TYPE_METASTORE)),
    ;

    private static final Map<String, SecurableType> CAPTION_TO_TYPE;

    static {
        ImmutableMap.Builder<String, SecurableType> captionToActionBuilder = ImmutableMap.builder();
        for (var value : SecurableType.values()) {
            captionToActionBuilder.put(value.caption(), value);
        }
        // buildOrThrow fails on duplicate keys, so two constants sharing a caption would make the
        // enum fail to initialize.
        CAPTION_TO_TYPE = captionToActionBuilder.buildOrThrow();
    }

    private final String caption;

    private final Optional<SecurableType> parent;

    SecurableType(String caption, Optional<SecurableType> parent)
    {
        this.caption = caption;
        this.parent = parent;
    }

    public String caption()
    {
        return caption;
    }

    public Optional<SecurableType> parent() {
        return parent;
    }

    /**
     * Trims and lowercases with Locale.ROOT before the lookup, so " Table " resolves to
     * SECURABLE_TYPE_TABLE; null or blank input and unmatched captions throw
     * CatalogBadRequestException.
     */
    public static SecurableType resolveByCaption(String caption)
    {
        if (caption != null) {
            // Case-insensitive match
            caption = caption.trim().toLowerCase(Locale.ROOT);
        }

        if ((caption == null) || caption.isEmpty()) {
            throw new CatalogBadRequestException("Securable type cannot be empty");
        }

        SecurableType action = CAPTION_TO_TYPE.get(caption);
        if (action == null) {
            throw new CatalogBadRequestException("Unknown securable type action: " + caption);
        }
        return action;
    }
}
