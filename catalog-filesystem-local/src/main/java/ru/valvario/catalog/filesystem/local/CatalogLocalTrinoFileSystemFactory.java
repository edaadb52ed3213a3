/*
 * Catalog file system factory over Trino's local file system factory that accepts only locations
 * whose scheme is local, compared case-insensitively.
 */
package ru.valvario.catalog.filesystem.local;

import com.google.inject.Inject;

import io.trino.filesystem.local.LocalFileSystemFactory;

import java.net.URI;
import java.util.Optional;

import ru.valvario.catalog.filesystem.common.CatalogTrinoFileSystemFactory;

public class CatalogLocalTrinoFileSystemFactory extends CatalogTrinoFileSystemFactory
{
    private static final String LOCAL_SCHEME = "local";

    @Inject
    public CatalogLocalTrinoFileSystemFactory(LocalFileSystemFactory delegate)
    {
        super(delegate);
    }

    @Override
    protected Optional<String> isLocationValid(URI locationUri)
    {
        // A URI without a scheme, such as /tmp/x, has a null scheme, so equalsIgnoreCase returns
        // false and the location is rejected.
        if (LOCAL_SCHEME.equalsIgnoreCase(locationUri.getScheme()))
        {
            return Optional.empty();
        }

        return Optional.of(String.format("File system location \"%s\" has invalid scheme (must be \"%s\")", locationUri, LOCAL_SCHEME));
    }

    @Override
    public void close()
    {
        // Do nothing
    }
}
