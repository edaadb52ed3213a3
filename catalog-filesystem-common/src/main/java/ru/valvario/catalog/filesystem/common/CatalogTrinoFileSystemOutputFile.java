/*
 * Exposes a Trino output file through the catalog output file interface. create returns the Trino
 * output stream unwrapped, and location converts the Trino Location to a string.
 */
package ru.valvario.catalog.filesystem.common;

import io.trino.filesystem.TrinoOutputFile;

import java.io.IOException;
import java.io.OutputStream;

import ru.valvario.catalog.spi.filesystem.CatalogFileSystemOutputFile;

public class CatalogTrinoFileSystemOutputFile implements CatalogFileSystemOutputFile
{
    private final TrinoOutputFile delegate;

    public CatalogTrinoFileSystemOutputFile(final TrinoOutputFile delegate) {
        this.delegate = delegate;
    }

    @Override
    public OutputStream create() throws IOException {
        // The caller owns the returned stream and must close it.
        return this.delegate.create();
    }

    @Override
    public String location() {
        return this.delegate.location().toString();
    }

    @Override
    public String toString() {
        return this.delegate.toString();
    }
}
