package ru.valvario.catalog.iceberg.table;

import java.util.Locale;
import java.util.Optional;

import ru.valvario.catalog.iceberg.ValvaRioIcebergObjectType;
import ru.valvario.catalog.spi.exception.CatalogBadRequestException;

/**
 * Parsed search argument: an optional object type plus up to three dotted identifier segments
 * ({@code catalog.namespace.object_name}).
 * <p>
 * Identifier segments are trimmed and lowercased; empty segments are absent.
 */
public record IcebergObjectSearchSpec(
        Optional<String> catalogSegment,
        Optional<String> namespaceSegment,
        Optional<String> objectNameSegment,
        Optional<ValvaRioIcebergObjectType> objectType)
{
    /**
     * Maximum length of one search.
     */
    public static final int MAX_SEARCH_LENGTH = 256;

    /**
     * Parses the dotted search argument. Throws a bad-request exception when the search is missing, blank or too
     * long, or when the object type is invalid. Returns empty when the search has more than three segments.
     */
    public static Optional<IcebergObjectSearchSpec> parse(String search, Optional<String> objectType)
    {
        if (search == null) {
            throw new CatalogBadRequestException("search is required");
        }

        // Length is checked after trimming, so surrounding whitespace does not count. Exactly 256
        // characters is accepted.
        String trimmed = search.trim();
        if (trimmed.isEmpty()) {
            throw new CatalogBadRequestException("search is required");
        }
        if (trimmed.length() > MAX_SEARCH_LENGTH) {
            throw new CatalogBadRequestException("search must be at most " + MAX_SEARCH_LENGTH + " characters");
        }

        Optional<ValvaRioIcebergObjectType> parsedObjectType = objectType
                .map(caption -> ValvaRioIcebergObjectType.parse(caption)
                        .orElseThrow(
                                () -> new CatalogBadRequestException("Invalid object type: " + caption)));

        // A limit of -1 keeps trailing empty segments. For example, "a.b." splits into "a", "b",
        // "", which reads as catalog a, namespace b and an absent object name.
        String[] segments = trimmed.split("\\.", -1);
        // More than three segments cannot name an object. Empty is returned instead of an error,
        // so the caller can treat it as no match.
        if (segments.length > 3) {
            return Optional.empty();
        }

        Optional<String> catalog;
        Optional<String> namespace;
        Optional<String> object;
        // Segments fill from the right. "x" is an object name, "x.y" is namespace x with object y,
        // and only three segments set the catalog.
        switch (segments.length) {
            case 1 -> {
                catalog = Optional.empty();
                namespace = Optional.empty();
                object = toSegment(segments[0]);
            }
            case 2 -> {
                catalog = Optional.empty();
                namespace = toSegment(segments[0]);
                object = toSegment(segments[1]);
            }
            case 3 -> {
                catalog = toSegment(segments[0]);
                namespace = toSegment(segments[1]);
                object = toSegment(segments[2]);
            }
            default -> throw new IllegalStateException("Unreachable: segments.length=" + segments.length);
        }

        return Optional.of(new IcebergObjectSearchSpec(catalog, namespace, object, parsedObjectType));
    }

    public boolean hasIdentifierSegment()
    {
        return catalogSegment.isPresent() || namespaceSegment.isPresent() || objectNameSegment.isPresent();
    }

    private static Optional<String> toSegment(String raw)
    {
        String trimmed = raw.trim();
        if (trimmed.isEmpty()) {
            return Optional.empty();
        }
        // Locale.ROOT keeps lowercasing independent of the default locale.
        return Optional.of(trimmed.toLowerCase(Locale.ROOT));
    }
}
