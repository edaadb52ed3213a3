/*
 * Adapts Trino's S3 factory to the catalog file system factory. Requests without extra properties
 * use the shared delegate through the base class. Requests with overrides get a new S3 factory
 * built from the catalog config with swapped static keys, and that factory shares the stats and
 * OpenTelemetry. Locations must use the s3 or s3a scheme, and close destroys the shared delegate.
 */
package ru.valvario.catalog.filesystem.s3;

import com.google.inject.Inject;

import io.opentelemetry.api.OpenTelemetry;
import io.trino.filesystem.s3.S3FileSystemConfig;
import io.trino.filesystem.s3.S3FileSystemFactory;
import io.trino.filesystem.s3.S3FileSystemStats;
import io.trino.spi.security.ConnectorIdentity;

import java.net.URI;
import java.util.Map;
import java.util.Optional;

import ru.valvario.catalog.filesystem.common.CatalogTrinoFileSystem;
import ru.valvario.catalog.filesystem.common.CatalogTrinoFileSystemFactory;
import ru.valvario.catalog.spi.exception.CatalogBadRequestException;
import ru.valvario.catalog.spi.filesystem.CatalogFileSystem;

public class CatalogS3TrinoFileSystemFactory extends CatalogTrinoFileSystemFactory
{
    /**
     * Both schemes are accepted, though the error message names only s3.
     */
    private static final String S3_SCHEME = "s3";
    private static final String S3A_SCHEME = "s3a";

    private final OpenTelemetry openTelemetry;
    private final S3FileSystemStats stats;
    private final CatalogS3FileSystemConfig config;

    @Inject
    public CatalogS3TrinoFileSystemFactory(S3FileSystemFactory delegate, OpenTelemetry openTelemetry, S3FileSystemStats stats, CatalogS3FileSystemConfig config)
    {
        super(delegate);
        this.openTelemetry = openTelemetry;
        this.stats = stats;
        this.config = config;
    }

    /**
     * Without overrides the file system comes from the shared delegate. Overridden credentials get
     * a dedicated S3 factory, with its own client, that is destroyed together with the file system.
     */
    @Override
    public CatalogFileSystem create(String user, Map<String, String> additionalProperties)
    {
        if (additionalProperties.isEmpty()) {
            return super.create(user, additionalProperties);
        }

        // The empty-map case has already returned, so the flag only gates real overrides.
        if (!config.isAllowOverride()) {
            throw new CatalogBadRequestException(
                    String.format("Cannot apply S3 properties override (please enable \"%s\" file system property)", CatalogS3FileSystemConfig.ALLOW_OVERRIDE));
        }

        // Each overriding call builds a new factory and client, and the file system is created for
        // a bare user identity.
        S3FileSystemFactory factory = new S3FileSystemFactory(openTelemetry, configForAdditionalProperties(additionalProperties), stats);
        return new CatalogTrinoFileSystem(factory.create(ConnectorIdentity.ofUser(user)), Optional.of(factory::destroy));
    }

    /**
     * Only the static credentials are replaced; every other setting stays as configured.
     */
    private S3FileSystemConfig configForAdditionalProperties(Map<String, String> additionalProperties)
    {
        // Missing keys are reported before extra ones. Example: {access-key=a, secret-key=b,
        // region=x} passes the first check but fails the size check with 3 entries; an empty value
        // counts as missing.
        String accessKey = additionalProperties.get(CatalogS3FileSystemConfig.ACCESS_KEY);
        String secretKey = additionalProperties.get(CatalogS3FileSystemConfig.SECRET_KEY);
        if (accessKey == null || accessKey.isEmpty() || secretKey == null || secretKey.isEmpty()) {
            throw new CatalogBadRequestException(
                    String.format("\"%s\" and \"%s\" must be set for overridden S3 file system config", CatalogS3FileSystemConfig.ACCESS_KEY, CatalogS3FileSystemConfig.SECRET_KEY));
        }

        if (additionalProperties.size() != 2) {
            throw new CatalogBadRequestException(
                    String.format("Only \"%s\" and \"%s\" properties are supported for overridden S3 file system config", CatalogS3FileSystemConfig.ACCESS_KEY, CatalogS3FileSystemConfig.SECRET_KEY));
        }

        // toTrinoConfig returns a new object, so replacing the keys leaves the singleton config
        // used by the delegate unchanged.
        return config.toTrinoConfig()
                .setAwsAccessKey(accessKey)
                .setAwsSecretKey(secretKey);
    }

    @Override
    protected Optional<String> isLocationValid(URI locationUri)
    {
        if (!S3_SCHEME.equalsIgnoreCase(locationUri.getScheme()) &&
                !S3A_SCHEME.equalsIgnoreCase(locationUri.getScheme())) {
            return Optional.of(String.format("File system location \"%s\" has invalid scheme (must be \"%s\")", locationUri, S3_SCHEME));
        }
        return Optional.empty();
    }

    /**
     * Destroys only the shared delegate; factories built for overrides are destroyed through their
     * own file systems.
     */
    @Override
    public void close()
    {
        ((S3FileSystemFactory) delegate).destroy();
    }
}
