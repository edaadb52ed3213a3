/*
 * Collects file paths handed to it as a Consumer and deletes them through the file system in
 * batches, and finish() flushes the remainder and returns the total deleted. After the first
 * failed batch it records the error, ignores any further paths and skips the final flush. With
 * throwOnError the error is also thrown from whichever accept or finish call ran that batch;
 * otherwise callers must read it from deleteError().
 */
package ru.valvario.catalog.core.computeengine.local;

import com.google.common.annotations.VisibleForTesting;

import io.airlift.log.Logger;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import ru.valvario.catalog.spi.filesystem.CatalogFileSystem;

public class BatchDelete
    implements Consumer<String>
{
    public BatchDelete(CatalogFileSystem fileSystem, boolean throwOnError)
    {
        this.fileSystem = fileSystem;
        this.throwOnError = throwOnError;
    }

    @Override
    public void accept(String file)
    {
        if (deleteError != null) {
            return;
        }

        filesToDelete.add(file);
        // The buffer is flushed when it reaches DELETE_BATCH_SIZE, so the 1000th accepted path
        // deletes all 1000 at once.
        if (filesToDelete.size() >= DELETE_BATCH_SIZE) {
            deleteFiles();
        }
    }

    public int finish()
    {
        if (deleteError == null) {
            deleteFiles();
        }
        return deletedCount;
    }

    public RuntimeException deleteError()
    {
        return deleteError;
    }

    private void deleteFiles()
    {
        try {
            if (filesToDelete.isEmpty()) {
                return;
            }

            fileSystem.deleteFiles(filesToDelete);
            // Files are counted only after a successful call; on IOException the buffer is left as
            // it is and is not counted.
            deletedCount += filesToDelete.size();
            filesToDelete.clear();
        }
        catch (IOException e) {
            // The message names at most five paths, so a failed batch of 7 lists five names
            // followed by ",... (total 7 files)".
            String errorMessage = "Failed to delete some or all files: "
                + filesToDelete.stream().limit(DELETE_FILES_MESSAGE_LIMIT).collect(Collectors.joining(", "))
                + (filesToDelete.size() > DELETE_FILES_MESSAGE_LIMIT ? String.format(",... (total %d files)", filesToDelete.size()) : "");
            logger.error(e, errorMessage);
            deleteError = new UncheckedIOException(errorMessage, e);
            if (throwOnError) {
                throw deleteError;
            }
        }
    }

    @VisibleForTesting
    public static final int DELETE_BATCH_SIZE = 1000;

    private static final Logger logger = Logger.get(BatchDelete.class);

    private static final int DELETE_FILES_MESSAGE_LIMIT = 5;

    private final CatalogFileSystem fileSystem;
    private final boolean throwOnError;

    private final List<String> filesToDelete = new ArrayList<>();
    private int deletedCount;
    private RuntimeException deleteError;
}
