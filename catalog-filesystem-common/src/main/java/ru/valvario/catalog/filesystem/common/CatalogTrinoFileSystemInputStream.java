/*
 * Wraps a Trino input stream as a catalog input stream, forwarding position, seek, single-byte
 * read and close to it.
 */
package ru.valvario.catalog.filesystem.common;

import io.trino.filesystem.TrinoInputStream;

import java.io.IOException;

import ru.valvario.catalog.spi.filesystem.CatalogFileSystemInputStream;

public class CatalogTrinoFileSystemInputStream extends CatalogFileSystemInputStream
{
    private final TrinoInputStream delegate;

    public CatalogTrinoFileSystemInputStream(TrinoInputStream delegate)
    {
        this.delegate = delegate;
    }

    public long getPosition()
            throws IOException
    {
        return delegate.getPosition();
    }

    public void seek(long position)
            throws IOException
    {
        // Positions are the same absolute offsets the wrapped stream uses.
        delegate.seek(position);
    }

    public int read()
            throws IOException
    {
        return delegate.read();
    }

    public void close()
            throws IOException
    {
        delegate.close();
    }

    @Override
    public String toString()
    {
        // Delegates so that logs and error messages show the wrapped stream's own description.
        return delegate.toString();
    }
}
