/*
 * Exposes a Trino file system through the catalog file system interface, accepting plain string
 * locations and turning each into a Trino Location before forwarding the call. Input files, output
 * files and listings are wrapped in the matching catalog adapters, while deletes and the directory
 * check pass straight through. Closing runs an optional callback instead of touching the wrapped
 * file system.
 */
package ru.valvario.catalog.filesystem.common;

import io.trino.filesystem.Location;
import io.trino.filesystem.TrinoFileSystem;

import java.io.IOException;
import java.util.Collection;
import java.util.Optional;

import ru.valvario.catalog.spi.filesystem.CatalogFileIterator;
import ru.valvario.catalog.spi.filesystem.CatalogFileSystem;
import ru.valvario.catalog.spi.filesystem.CatalogFileSystemInputFile;
import ru.valvario.catalog.spi.filesystem.CatalogFileSystemOutputFile;

public class CatalogTrinoFileSystem implements CatalogFileSystem
{
    private final TrinoFileSystem delegate;
    /**
     * Action run on close; when empty, close does nothing.
     */
    private final Optional<CloseCallback> closeable;

    public CatalogTrinoFileSystem(TrinoFileSystem delegate, Optional<CloseCallback> closeable)
    {
        this.delegate = delegate;
        this.closeable = closeable;
    }

    public CatalogFileSystemInputFile newInputFile(String location)
    {
        return new CatalogTrinoFileSystemInputFile(delegate.newInputFile(Location.of(location)));
    }

    public CatalogFileSystemInputFile newInputFile(String location, long length)
    {
        return new CatalogTrinoFileSystemInputFile(delegate.newInputFile(Location.of(location), length));
    }

    public CatalogFileSystemOutputFile newOutputFile(String location)
    {
        return new CatalogTrinoFileSystemOutputFile(delegate.newOutputFile(Location.of(location)));
    }

    public void deleteFile(String location)
            throws IOException
    {
        delegate.deleteFile(Location.of(location));
    }

    public void deleteFiles(Collection<String> locations)
            throws IOException
    {
        // Every location is converted before the delegate is called, so a string that Location.of
        // rejects fails the whole call before any deletion is attempted.
        delegate.deleteFiles(locations.stream().map(Location::of).toList());
    }

    public void deleteDirectory(String location)
            throws IOException
    {
        delegate.deleteDirectory(Location.of(location));
    }

    public CatalogFileIterator listFiles(String location)
            throws IOException
    {
        return new CatalogTrinoFileIterator(delegate.listFiles(Location.of(location)));
    }

    public Optional<Boolean> directoryExists(String location)
            throws IOException
    {
        // The Trino result is returned unchanged, including an empty value when existence cannot
        // be determined.
        return delegate.directoryExists(Location.of(location));
    }

    public void close()
    {
        if (closeable.isPresent()) {
            closeable.get().run();
        }
    }

    /**
     * Takes no arguments and declares no checked exception, so close needs no throws clause.
     */
    @FunctionalInterface
    public interface CloseCallback
    {
        void run();
    }
}
