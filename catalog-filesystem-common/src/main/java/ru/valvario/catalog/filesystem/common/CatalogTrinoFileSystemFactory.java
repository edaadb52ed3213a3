/*
 * Base factory that creates catalog file systems backed by a Trino file system factory for a given
 * user. It also checks location strings by parsing them as URIs before handing them to a
 * subclass-specific check.
 */
package ru.valvario.catalog.filesystem.common;

import io.trino.filesystem.TrinoFileSystemFactory;
import io.trino.spi.security.ConnectorIdentity;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.Optional;

import ru.valvario.catalog.spi.exception.CatalogBadRequestException;
import ru.valvario.catalog.spi.filesystem.CatalogFileSystem;
import ru.valvario.catalog.spi.filesystem.CatalogFileSystemFactory;

import static java.lang.String.format;

public abstract class CatalogTrinoFileSystemFactory implements CatalogFileSystemFactory
{
    protected final TrinoFileSystemFactory delegate;

    protected CatalogTrinoFileSystemFactory(TrinoFileSystemFactory delegate)
    {
        this.delegate = delegate;
    }

    public CatalogFileSystem create(String user, Map<String, String> additionalProperties)
    {
        // Extra properties are rejected rather than ignored, so an empty map is the only accepted
        // input here.
        if (!additionalProperties.isEmpty()) {
            throw new CatalogBadRequestException("Unsupported additional file system properties: " + additionalProperties.keySet());
        }
        // No close callback is passed, so closing the returned file system does nothing.
        return new CatalogTrinoFileSystem(delegate.create(ConnectorIdentity.ofUser(user)), Optional.empty());
    }

    public final Optional<String> isLocationValid(String location)
    {
        URI locationUri;
        try {
            locationUri = new URI(location);
        }
        catch (URISyntaxException e) {
            // A parse failure comes back as a message rather than as an exception.
            return Optional.of(format("Cannot parse file system location \"%s\": %s", location, e.getMessage()));
        }

        return isLocationValid(locationUri);
    }

    protected abstract Optional<String> isLocationValid(URI location);
}
