/*
 * Wraps a Trino input stream so that catalog code can read and seek through the catalog stream
 * type. Instances are created by CatalogTrinoFileSystemInputFile.newStream, one per call.
 */
package ru.valvario.catalog.filesystem.common;

import io.trino.filesystem.TrinoInputStream;

import java.io.IOException;

import ru.valvario.catalog.spi.filesystem.CatalogFileSystemInputStream;

/**
 * Forwards position, seek, single-byte read and close to the Trino stream. Other methods come from the
 * base class.
 */
public class CatalogTrinoFileSystemInputStream extends CatalogFileSystemInputStream
{
    private final TrinoInputStream delegate;

    public CatalogTrinoFileSystemInputStream(final TrinoInputStream delegate) {
        this.delegate = delegate;
    }

    @Override
    public long getPosition() throws IOException {
        return this.delegate.getPosition();
    }

    @Override
    public void seek(final long position) throws IOException {
        // The position is absolute in the same terms that getPosition reports.
        this.delegate.seek(position);
    }

    @Override
    public int read() throws IOException {
        return this.delegate.read();
    }

    @Override
    public void close() throws IOException {
        // Closing the wrapper is the only way the Trino stream gets closed, since the wrapper
        // holds the only reference it creates.
        this.delegate.close();
    }

    @Override
    public String toString() {
        // Delegating lets logs show the underlying stream's description.
        return this.delegate.toString();
    }
}
