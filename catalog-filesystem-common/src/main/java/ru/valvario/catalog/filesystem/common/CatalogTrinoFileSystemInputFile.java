/*
 * Exposes a Trino input file through the catalog input file interface. Opened streams are wrapped
 * in CatalogTrinoFileSystemInputStream, and the Trino Location is converted back to a string.
 */
package ru.valvario.catalog.filesystem.common;

import io.trino.filesystem.TrinoInputFile;

import java.io.IOException;

import ru.valvario.catalog.spi.filesystem.CatalogFileSystemInputFile;
import ru.valvario.catalog.spi.filesystem.CatalogFileSystemInputStream;

public class CatalogTrinoFileSystemInputFile implements CatalogFileSystemInputFile
{
    private final TrinoInputFile delegate;

    public CatalogTrinoFileSystemInputFile(final TrinoInputFile delegate) {
        this.delegate = delegate;
    }

    @Override
    public CatalogFileSystemInputStream newStream() throws IOException {
        // Each call opens a new Trino stream; the caller owns the returned wrapper and closes the
        // Trino stream by closing it.
        return new CatalogTrinoFileSystemInputStream(this.delegate.newStream());
    }

    @Override
    public long length() throws IOException {
        return this.delegate.length();
    }

    @Override
    public boolean exists() throws IOException {
        return this.delegate.exists();
    }

    @Override
    public String location() {
        // Returns the string form of the Trino Location rather than the Location type, which the
        // catalog interface does not use.
        return this.delegate.location().toString();
    }

    @Override
    public String toString() {
        return this.delegate.toString();
    }
}
