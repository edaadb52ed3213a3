/*
 * An InputStream that also reports its current position and can seek to an absolute position.
 * Subclasses supply read() together with these two methods.
 */
package ru.valvario.catalog.spi.filesystem;

import java.io.IOException;
import java.io.InputStream;

public abstract class CatalogFileSystemInputStream
        extends InputStream
{
    public abstract long getPosition()
            throws IOException;

    public abstract void seek(long position)
            throws IOException;
}
