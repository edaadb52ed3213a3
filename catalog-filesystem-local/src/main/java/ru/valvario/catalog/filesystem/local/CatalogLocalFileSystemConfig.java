/*
 * Holds and checks the local file system's root directory setting. validateProperties runs on the
 * raw property map before bootstrap: it rejects a missing, blank or non-directory value and writes
 * the trimmed string back. The airlift binding then passes that value to setRootPath as a File.
 */
package ru.valvario.catalog.filesystem.local;

import io.airlift.configuration.Config;
import io.airlift.configuration.ConfigDescription;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;

public class CatalogLocalFileSystemConfig
{
    private static final String ROOT_PATH = "root-path";

    private File rootPath;

    public File getRootPath()
    {
        return rootPath;
    }

    @Config(ROOT_PATH)
    @ConfigDescription("Root path in the local file system")
    public CatalogLocalFileSystemConfig setRootPath(File rootPath)
    {
        this.rootPath = rootPath;
        return this;
    }

    public static Optional<String> validateProperties(Map<String, String> mutableConfig)
    {
        String rootPathString = mutableConfig.get(ROOT_PATH);

        // A value of only spaces counts as empty, so "   " fails here and never reaches the
        // directory check.
        if (rootPathString == null || rootPathString.trim().isEmpty())
        {
            return Optional.of(String.format("\"%s\" cannot be empty", ROOT_PATH));
        }

        rootPathString = rootPathString.trim();

        // Files.isDirectory returns false both for a missing path and for a regular file, so one
        // message covers both cases.
        if (!Files.isDirectory(Path.of(rootPathString)))
        {
            return Optional.of(String.format("\"%s\" with value \"%s\" doesn't exist or is not a directory", ROOT_PATH, rootPathString));
        }

        // Writing the trimmed value back means the later binding sees "/data" rather than " /data
        // ", which is why the caller must pass a mutable map.
        mutableConfig.put(ROOT_PATH, rootPathString);

        return Optional.empty();
    }
}
