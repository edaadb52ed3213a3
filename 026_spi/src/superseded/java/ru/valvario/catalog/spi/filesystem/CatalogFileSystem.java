/*
 * Declares path-based file access: open a file for reading with or without a known length, open
 * one for writing, and delete one path or several.
 */
package ru.valvario.catalog.spi.filesystem;

import java.io.IOException;
import java.util.Collection;

public interface CatalogFileSystem
{
    CatalogFileSystemInputFile newInputFile(String path);

    CatalogFileSystemInputFile newInputFile(String path, long length);

    CatalogFileSystemOutputFile newOutputFile(String path);

    void deleteFile(String path)
            throws IOException;

    /**
     * Deletes the paths one at a time in the collection's iteration order. The first IOException
     * ends the loop, so the paths after it are left in place.
     */
    default void deleteFiles(Collection<String> pathsToDelete)
            throws IOException
    {
        for (String path : pathsToDelete) {
            deleteFile(path);
        }
    }
}
