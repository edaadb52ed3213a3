/*
 * Represents a readable file at a location: it can report its length and whether it exists, and
 * open a seekable stream. Both length and exists may throw IOException.
 */
package ru.valvario.catalog.spi.filesystem;

import java.io.IOException;

public interface CatalogFileSystemInputFile
{
    CatalogFileSystemInputStream newStream()
            throws IOException;

    long length()
            throws IOException;

    boolean exists()
            throws IOException;

    String location();
}
