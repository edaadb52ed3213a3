/*
 * Each constant validates one kind of catalog name and carries a caption used in its error
 * messages. Principal, role and grantor names accept a wider character set than the other kinds.
 * normalizeObjectName trims a name, checks it against the pattern and lower-cases it. The decode
 * methods unescape REST path values through Iceberg's RESTUtil and turn any failure into a
 * bad-request error worded with the caption.
 */
package ru.valvario.catalog;

import java.util.Locale;
import java.util.Optional;
import java.util.regex.Pattern;

import org.apache.iceberg.catalog.Namespace;
import org.apache.iceberg.rest.RESTUtil;

import ru.valvario.catalog.spi.exception.CatalogBadRequestException;
import ru.valvario.catalog.spi.exception.CatalogException;

public enum CatalogObjectNameValidation
{
    VALIDATION_PRINCIPAL("Principal name", true),
    VALIDATION_ROLE("Role name", true),
    VALIDATION_GRANTOR("Grantor name", true),
    VALIDATION_FILE_SYSTEM("File system name", false),
    VALIDATION_CATALOG("Iceberg catalog name", false),
    VALIDATION_NAMESPACE("Iceberg namespace name", false),
    VALIDATION_OBJECT("Iceberg object name", false),
    VALIDATION_OBJECT_GROUP("Iceberg object group name", false),
    VALIDATION_COMPUTE_ENGINE("Compute engine name", false),
    VALIDATION_MAINTENANCE_JOB("Maintenance job name", false),
    VALIDATION_SECURITY_PROVIDER("Security provider name", false),
    VALIDATION_EVENT_LISTENER("Event listener name", false),
    VALIDATION_MAINTENANCE_POLICY("Maintenance policy name", false),
    ;

    /**
     * Letters, digits, underscore, hyphen, dot, at sign and dollar sign. The star would match an
     * empty name, but blank names are rejected before the match.
     */
    private static final Pattern PRINCIPAL_NAME_PATTERN = Pattern.compile("[a-zA-Z0-9_\\-.@$]*");
    /**
     * Letters, digits, underscore and dollar sign only.
     */
    private static final Pattern OBJECT_NAME_PATTERN = Pattern.compile("[a-zA-Z0-9_$]*");

    private final String capitalLetterCaption;
    private final String lowerLetterCaption;
    private final boolean principal;

    CatalogObjectNameValidation(String caption, boolean principal)
    {
        // From "Iceberg catalog name", the capital caption stays the same and the lower one
        // becomes "iceberg catalog name".
        capitalLetterCaption = Character.toUpperCase(caption.charAt(0)) + caption.substring(1);
        lowerLetterCaption = Character.toLowerCase(caption.charAt(0)) + caption.substring(1);
        this.principal = principal;
    }

    public String normalizeObjectName(String name)
            throws CatalogException
    {
        // Null, empty and whitespace-only names all fail here, before any pattern check.
        if (name == null || name.trim().isEmpty()) {
            throw new CatalogBadRequestException(String.format("%s cannot be empty", capitalLetterCaption));
        }
        name = name.trim();

        if (principal) {
            if (!PRINCIPAL_NAME_PATTERN.matcher(name).matches()) {
                throw new CatalogBadRequestException(String.format("%s \"%s\" must contain only alphanumeric characters, \"_\", \"-\", \".\", or \"@\"", capitalLetterCaption, name));
            }
        }
        else {
            if (!OBJECT_NAME_PATTERN.matcher(name).matches()) {
                throw new CatalogBadRequestException(String.format("%s \"%s\" must contain only alphanumeric characters and underscores", capitalLetterCaption, name));
            }
        }
        // Locale.ROOT keeps the result independent of the server's default locale. For example, "
        // MyTable " becomes "mytable".
        return name.toLowerCase(Locale.ROOT);
    }

    /**
     * An empty value passes through untouched, while a present one is fully validated and may
     * throw.
     */
    public Optional<String> normalizeOptionalObjectName(Optional<String> name)
    {
        if (name.isEmpty()) {
            return name;
        }
        return Optional.of(normalizeObjectName(name.get()));
    }

    public Optional<String> normalizeOptionalObjectName(String name)
    {
        return normalizeOptionalObjectName(Optional.ofNullable(name));
    }

    /**
     * Throws the exception itself and never returns normally, with a message such as "Invalid role
     * name: ...".
     */
    public CatalogBadRequestException invalidValue(String message)
    {
        throw new CatalogBadRequestException(String.format("Invalid %s: %s", lowerLetterCaption, message));
    }

    /**
     * Any exception from decoding, not only a specific type, becomes a bad request that keeps the
     * original as its cause.
     */
    public String decodeString(String objectName)
    {
        try {
            return RESTUtil.decodeString(objectName);
        }
        catch (Exception e) {
            throw new CatalogBadRequestException(String.format("Invalid %s: %s", lowerLetterCaption, e.getMessage()), e);
        }
    }

    public Optional<String> decodeOptionalString(String objectName)
    {
        return objectName != null ? Optional.of(decodeString(objectName)) : Optional.empty();
    }

    /**
     * Static, so the message always uses the namespace caption, whatever constant would otherwise
     * apply.
     */
    public static Namespace decodeIcebergNamespace(String namespaceName)
    {
        try {
            return RESTUtil.decodeNamespace(namespaceName);
        }
        catch (Exception e) {
            throw new CatalogBadRequestException(String.format("Invalid %s: %s", VALIDATION_NAMESPACE.lowerLetterCaption, e.getMessage()), e);
        }
    }

    public static Optional<Namespace> decodeOptionalIcebergNamespace(String namespaceName)
    {
        return namespaceName != null ? Optional.of(decodeIcebergNamespace(namespaceName)) : Optional.empty();
    }
}
