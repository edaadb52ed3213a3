/*
 * Hands out S3-backed CatalogFileSystem instances for a user. By default they all use one lazily
 * built shared client; when per-request credentials are supplied and the config allows it, a file
 * system gets its own dedicated client. The shared client and the closed flag are guarded by one
 * lock, so close() and client creation cannot interleave, and after close() no new shared client
 * is built. It also checks that a location string is an s3 or s3a URI.
 */
package ru.valvario.catalog.filesystem.s3;

import com.google.inject.Inject;

import io.trino.filesystem.s3.S3FileSystem;
import io.trino.filesystem.s3.S3FileSystemLoader;
import io.trino.filesystem.s3.S3SecurityMappingResult;
import io.trino.spi.security.ConnectorIdentity;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import ru.valvario.catalog.filesystem.common.CatalogTrinoFileSystem;
import ru.valvario.catalog.spi.exception.CatalogBadRequestException;
import ru.valvario.catalog.spi.exception.CatalogInternalServerErrorException;
import ru.valvario.catalog.spi.filesystem.CatalogFileSystem;
import ru.valvario.catalog.spi.filesystem.CatalogFileSystemFactory;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.services.s3.S3Client;

public class CatalogS3TrinoFileSystemFactory
    implements CatalogFileSystemFactory
{
    private static final String S3_SCHEME = "s3";
    private static final String S3A_SCHEME = "s3a";

    private final S3FileSystemLoader loader;
    private final boolean allowOverride;

    private final Lock commonClientLock = new ReentrantLock();
    /**
     * Volatile so that the unlocked first read in createCommonClient sees a fully built client
     * once another thread has published it.
     */
    private volatile S3Client commonClient;

    /**
     * Read and written only while commonClientLock is held, which is why it needs no volatile.
     */
    private boolean closed;

    @Inject
    public CatalogS3TrinoFileSystemFactory(S3FileSystemLoader loader, CatalogS3FileSystemConfig config)
    {
        this.loader = loader;
        this.allowOverride = config.isAllowOverride();
    }

    @Override
    public CatalogFileSystem create(String user, Map<String, String> additionalProperties)
    {
        final S3FileSystem s3FileSystem;
        final Optional<CatalogTrinoFileSystem.CloseCallback> closeable;
        final ConnectorIdentity identity = ConnectorIdentity.ofUser(user);
        // An empty map means default credentials: the file system reuses the shared client and
        // gets no close callback, because that client belongs to this factory and is closed in
        // close().
        if (additionalProperties.isEmpty()) {
            s3FileSystem = new S3FileSystem(
                    loader.uploadExecutor(),
                    createCommonClient(),
                    loader.createPreSigner(),
                    loader.context().withCredentials(identity));

            closeable = Optional.empty();
        }
        else {
            // Rejected before any client is built, so a disabled override creates nothing that
            // would need closing.
            if (!allowOverride) {
                throw new CatalogBadRequestException(
                        String.format("Cannot apply S3 properties override (please enable \"%s\" file system property)", CatalogS3FileSystemConfig.ALLOW_OVERRIDE));
            }

            // Overridden credentials get a dedicated client that is closed together with the file system
            final S3SecurityMappingResult securityMappingResult = securityMappingForAdditionalProperties(additionalProperties);
            final S3Client client = loader.clientFactory().create(Optional.of(securityMappingResult));
            s3FileSystem = new S3FileSystem(
                    loader.uploadExecutor(),
                    client,
                    loader.createPreSigner(),
                    loader.context().withCredentials(identity));

            closeable = Optional.of(client::close);
        }

        return new CatalogTrinoFileSystem(s3FileSystem, closeable);
    }

    /**
     * Accepts exactly the access-key and secret-key pair, both non-empty. For example,
     * {access-key=a, secret-key=b, region=r} passes the first check but fails the size check with
     * 3 entries.
     */
    private S3SecurityMappingResult securityMappingForAdditionalProperties(Map<String, String> additionalProperties)
    {
        final String accessKey = additionalProperties.get(CatalogS3FileSystemConfig.ACCESS_KEY);
        final String secretKey = additionalProperties.get(CatalogS3FileSystemConfig.SECRET_KEY);
        if (accessKey == null || accessKey.isEmpty() || secretKey == null || secretKey.isEmpty()) {
            throw new CatalogBadRequestException(
                    String.format("\"%s\" and \"%s\" must be set for overridden S3 file system config", CatalogS3FileSystemConfig.ACCESS_KEY, CatalogS3FileSystemConfig.SECRET_KEY));
        }

        if (additionalProperties.size() != 2) {
            throw new CatalogBadRequestException(
                    String.format("Only \"%s\" and \"%s\" properties are supported for overridden S3 file system config", CatalogS3FileSystemConfig.ACCESS_KEY, CatalogS3FileSystemConfig.SECRET_KEY));
        }

        final AwsBasicCredentials credentials = AwsBasicCredentials.builder()
                .accessKeyId(accessKey)
                .secretAccessKey(secretKey)
                .build();

        // Only the credentials slot is filled; the other five mapping fields stay empty.
        return new S3SecurityMappingResult(
                Optional.of(credentials),
                Optional.empty(),
                Optional.empty(),
                Optional.empty(),
                Optional.empty(),
                Optional.empty());
    }

    @Override
    public final Optional<String> isLocationValid(String location)
    {
        final URI locationUri;
        try {
            locationUri = new URI(location);
        }
        catch (URISyntaxException ex) {
            return Optional.of(String.format("Cannot parse file system location \"%s\": %s", location, ex.getMessage()));
        }

        return isLocationValid(locationUri);
    }

    private Optional<String> isLocationValid(URI locationUri)
    {
        if (!S3_SCHEME.equalsIgnoreCase(locationUri.getScheme()) && !S3A_SCHEME.equalsIgnoreCase(locationUri.getScheme())) {
            return Optional.of(String.format("File system location \"%s\" has invalid scheme (must be \"%s\")", locationUri, S3_SCHEME));
        }

        return Optional.empty();
    }

    @Override
    public void close()
    {
        // The flag check and the client close run under the same lock as createCommonClient, so no
        // shared client can be created after it has been closed here.
        commonClientLock.lock();
        try {
            // Repeated calls return here, so the shared client and loader.destroy() are each
            // released at most once.
            if (closed) {
                return;
            }

            closed = true;

            if (commonClient != null) {
                commonClient.close();
            }
        }
        finally {
            commonClientLock.unlock();
        }

        // Runs outside the lock, after the shared client has been closed.
        loader.destroy();
    }

    private S3Client createCommonClient()
    {
        // Double-checked lazy creation of the shared client
        S3Client res = commonClient;
        if (res == null) {
            commonClientLock.lock();
            try {
                res = commonClient;
                if (res == null) {
                    // Checked under the lock, so a request racing close() fails instead of
                    // creating a client that nobody will close.
                    if (closed) {
                        throw new CatalogInternalServerErrorException("File system has been stopped");
                    }

                    res = loader.createClient();
                    commonClient = res;
                }
            }
            finally {
                commonClientLock.unlock();
            }
        }

        return res;
    }
}
