/*
 * Adapts a Trino file listing to the catalog iterator interface, converting entries lazily as they
 * are requested rather than reading the whole listing up front.
 */
package ru.valvario.catalog.filesystem.common;

import io.trino.filesystem.FileEntry;
import io.trino.filesystem.FileIterator;

import java.io.IOException;

import ru.valvario.catalog.spi.filesystem.CatalogFileEntry;
import ru.valvario.catalog.spi.filesystem.CatalogFileIterator;

public class CatalogTrinoFileIterator implements CatalogFileIterator
{
    private final FileIterator delegate;

    public CatalogTrinoFileIterator(FileIterator delegate)
    {
        this.delegate = delegate;
    }

    public boolean hasNext()
            throws IOException
    {
        return delegate.hasNext();
    }

    public CatalogFileEntry next()
            throws IOException
    {
        FileEntry trinoFileEntry = delegate.next();
        // The location is flattened to its string form so callers need no Trino types, while the
        // length and last-modified time are copied as returned.
        return new CatalogFileEntry(
                trinoFileEntry.location().toString(),
                trinoFileEntry.length(),
                trinoFileEntry.lastModified()
        );
    }
}
