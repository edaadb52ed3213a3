/*
 * Represents a writable file at a location, opened as a plain OutputStream through create(), which
 * may fail with IOException.
 */
package ru.valvario.catalog.spi.filesystem;

import java.io.IOException;
import java.io.OutputStream;

public interface CatalogFileSystemOutputFile
{
    OutputStream create()
            throws IOException;

    String location();
}
