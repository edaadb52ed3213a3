/*
 * Base factory that builds catalog file systems from a Trino file system factory and checks
 * location strings. create turns a user name into a Trino connector identity and wraps the
 * resulting file system. isLocationValid parses the string as a URI and passes it to the subclass
 * check; a present result is an error message.
 */
package ru.valvario.catalog.filesystem.common;

import io.trino.filesystem.TrinoFileSystemFactory;
import io.trino.spi.security.ConnectorIdentity;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Optional;

import ru.valvario.catalog.spi.filesystem.CatalogFileSystem;
import ru.valvario.catalog.spi.filesystem.CatalogFileSystemFactory;

public abstract class CatalogTrinoFileSystemFactory implements CatalogFileSystemFactory
{
    protected final TrinoFileSystemFactory delegate;

    public CatalogTrinoFileSystemFactory(final TrinoFileSystemFactory delegate) {
        this.delegate = delegate;
    }

    @Override
    public CatalogFileSystem create(final String user) {
        return new CatalogTrinoFileSystem(this.delegate.create(ConnectorIdentity.ofUser(user)));
    }

    @Override
    public final Optional<String> isLocationValid(final String location) {
        final URI locationUri;
        try {
            locationUri = new URI(location);
        }
        catch (final URISyntaxException e) {
            // A parse failure becomes an error message rather than an exception, matching the
            // result type of the subclass check.
            return Optional.of(String.format("Cannot parse file system location \"%s\": %s", location, e.getMessage()));
        }
        return this.isLocationValid(locationUri);
    }

    protected abstract Optional<String> isLocationValid(final URI locationUri);
}
