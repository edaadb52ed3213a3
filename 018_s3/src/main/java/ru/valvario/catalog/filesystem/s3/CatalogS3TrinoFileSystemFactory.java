package ru.valvario.catalog.filesystem.s3;

import com.google.inject.Inject;

import io.trino.filesystem.s3.S3FileSystemFactory;

import java.net.URI;
import java.util.Optional;

import ru.valvario.catalog.filesystem.common.CatalogTrinoFileSystemFactory;

/**
 * Accepts only S3 locations and destroys the delegate on close.
 */
public class CatalogS3TrinoFileSystemFactory extends CatalogTrinoFileSystemFactory
{
    private static final String S3_SCHEME = "s3";
    private static final String S3A_SCHEME = "s3a";

    @Inject
    public CatalogS3TrinoFileSystemFactory(S3FileSystemFactory delegate)
    {
        super(delegate);
    }

    @Override
    protected Optional<String> isLocationValid(URI locationUri)
    {
        // Both s3 and s3a are accepted, compared ignoring case, although the message names only
        // s3.
        if (!S3_SCHEME.equalsIgnoreCase(locationUri.getScheme()) &&
                !S3A_SCHEME.equalsIgnoreCase(locationUri.getScheme())) {
            return Optional.of(String.format("File system location \"%s\" has invalid scheme (must be \"%s\")", locationUri, S3_SCHEME));
        }
        return Optional.empty();
    }

    /**
     * The cast holds because the constructor accepts only an S3FileSystemFactory.
     */
    @Override
    public void close()
    {
        ((S3FileSystemFactory) delegate).destroy();
    }
}
