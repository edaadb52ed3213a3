/*
 * Pull-style iteration over file entries, in which checking for a next entry and fetching it may
 * both throw IOException.
 */
package ru.valvario.catalog.spi.filesystem;

import java.io.IOException;

public interface CatalogFileIterator
{
    boolean hasNext()
            throws IOException;

    CatalogFileEntry next()
            throws IOException;
}
