package ru.valvario.catalog.iceberg.rest;

import com.google.common.collect.ImmutableMap;

import jakarta.ws.rs.core.HttpHeaders;

import java.util.Map;
import java.util.Optional;

import ru.valvario.catalog.spi.exception.CatalogBadRequestException;

import static java.util.Objects.requireNonNull;
import static ru.valvario.catalog.iceberg.ValvaRioIcebergConstants.HEADER_VALVARIO_AS_OF_TIMESTAMP;
import static ru.valvario.catalog.iceberg.ValvaRioIcebergConstants.HEADER_VALVARIO_S3_ACCESS_KEY_OVERRIDE;
import static ru.valvario.catalog.iceberg.ValvaRioIcebergConstants.HEADER_VALVARIO_S3_SECRET_KEY_OVERRIDE;

/**
 * Per-request options of the Iceberg REST endpoints, read from the request headers.
 *
 * @param asOfTimestamp epoch milliseconds from the as-of header. When present, the request may
 * only read, and loaded metadata is rewound to that moment.
 * @param fileSystemConfigOverride file system properties that replace the configured ones for this
 * request's file system (the S3 credential override headers). Empty means no override.
 */
public record IcebergOptions(
        Optional<Long> asOfTimestamp,
        Map<String, String> fileSystemConfigOverride)
{
    public static final IcebergOptions DEFAULT = new IcebergOptions(Optional.empty(), Map.of());

    /**
     * Property names that the S3 file system takes for overridden credentials.
     */
    private static final String S3_ACCESS_KEY = "access-key";
    private static final String S3_SECRET_KEY = "secret-key";

    public IcebergOptions
    {
        requireNonNull(asOfTimestamp, "asOfTimestamp");
        fileSystemConfigOverride = ImmutableMap.copyOf(requireNonNull(fileSystemConfigOverride, "fileSystemConfigOverride"));
    }

    public static IcebergOptions createIcebergOptions(HttpHeaders headers)
    {
        Optional<Long> asOfTimestamp = Optional.ofNullable(headers.getHeaderString(HEADER_VALVARIO_AS_OF_TIMESTAMP))
                .map(IcebergOptions::parseAsOfTimestamp);

        // Each override header becomes one file system property. Whether the pair is complete and
        // whether overrides are allowed at all is decided by the file system.
        ImmutableMap.Builder<String, String> fileSystemConfigOverride = ImmutableMap.builder();
        String accessKey = headers.getHeaderString(HEADER_VALVARIO_S3_ACCESS_KEY_OVERRIDE);
        if (accessKey != null) {
            fileSystemConfigOverride.put(S3_ACCESS_KEY, accessKey);
        }
        String secretKey = headers.getHeaderString(HEADER_VALVARIO_S3_SECRET_KEY_OVERRIDE);
        if (secretKey != null) {
            fileSystemConfigOverride.put(S3_SECRET_KEY, secretKey);
        }

        return new IcebergOptions(asOfTimestamp, fileSystemConfigOverride.buildOrThrow());
    }

    private static Long parseAsOfTimestamp(String value)
    {
        try {
            return Long.parseLong(value.trim());
        }
        catch (NumberFormatException e) {
            throw new CatalogBadRequestException(String.format("Invalid \"%s\" header value (epoch milliseconds expected): %s", HEADER_VALVARIO_AS_OF_TIMESTAMP, value), e);
        }
    }
}
