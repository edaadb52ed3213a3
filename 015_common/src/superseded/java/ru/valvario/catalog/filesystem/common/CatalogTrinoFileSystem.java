/*
 * Adapts a Trino file system to the catalog file system interface. Each string location is turned
 * into a Trino Location with Location.of and the call is forwarded to the delegate. Returned Trino
 * input and output files are wrapped in the catalog adapters.
 */
package ru.valvario.catalog.filesystem.common;

import io.trino.filesystem.Location;
import io.trino.filesystem.TrinoFileSystem;

import java.io.IOException;
import java.util.Collection;

import ru.valvario.catalog.spi.filesystem.CatalogFileSystem;
import ru.valvario.catalog.spi.filesystem.CatalogFileSystemInputFile;
import ru.valvario.catalog.spi.filesystem.CatalogFileSystemOutputFile;

public class CatalogTrinoFileSystem implements CatalogFileSystem
{
    private final TrinoFileSystem delegate;

    public CatalogTrinoFileSystem(TrinoFileSystem delegate) {
        this.delegate = delegate;
    }

    @Override
    public CatalogFileSystemInputFile newInputFile(final String location) {
        return new CatalogTrinoFileSystemInputFile(this.delegate.newInputFile(Location.of(location)));
    }

    @Override
    public CatalogFileSystemInputFile newInputFile(final String location, final long length) {
        // The caller-supplied length is handed to the Trino file as its known length instead of
        // being looked up.
        return new CatalogTrinoFileSystemInputFile(this.delegate.newInputFile(Location.of(location), length));
    }

    @Override
    public CatalogFileSystemOutputFile newOutputFile(final String location) {
        return new CatalogTrinoFileSystemOutputFile(this.delegate.newOutputFile(Location.of(location)));
    }

    @Override
    public void deleteFile(final String location) throws IOException {
        this.delegate.deleteFile(Location.of(location));
    }

    @Override
    public void deleteFiles(final Collection<String> locations) throws IOException {
        // The stream is collected before the delegate is called, so if Location.of throws for any
        // string, it does so before anything is deleted.
        this.delegate.deleteFiles(locations.stream().map(Location::of).toList());
    }

}
