/*
 * Contract for file access within a catalog. It opens input and output files, deletes files and
 * directories, lists the files under a path and probes whether a directory exists. Implementations
 * can be closed once they are no longer used.
 */
package ru.valvario.catalog.spi.filesystem;

import java.io.Closeable;
import java.io.IOException;
import java.util.Collection;
import java.util.Optional;

public interface CatalogFileSystem
        extends Closeable
{
    CatalogFileSystemInputFile newInputFile(String path);
    CatalogFileSystemInputFile newInputFile(String path, long length);
    CatalogFileSystemOutputFile newOutputFile(String path);
    void deleteFile(String path)
            throws IOException;
    default void deleteFiles(Collection<String> paths)
            throws IOException
    {
        // Paths are deleted one at a time in iteration order. The first IOException stops the
        // loop, so earlier paths are already gone and later ones remain.
        for (String path : paths) {
            deleteFile(path);
        }
    }
    void deleteDirectory(String path)
            throws IOException;
    CatalogFileIterator listFiles(String path)
            throws IOException;
    Optional<Boolean> directoryExists(String path)
            throws IOException;

    /**
     * Redeclaring close without throws IOException lets callers close the file system without
     * catching a checked exception.
     */
    @Override
    void close();
}
