/*
 * Reports that a file system is in its stopping state, under FILE_SYSTEM_STOPPING.
 */
package ru.valvario.catalog.spi.exception;

import java.util.Map;

public class CatalogFileSystemStoppingException extends CatalogException {
    public static final String PROPERTY_FILE_SYSTEM_NAME = "file-system-name";

    /**
     * The name becomes the quoted message text and the single details entry; a null name fails in
     * Map.of.
     */
    public CatalogFileSystemStoppingException(String fileSystemName) {
        super(
                CatalogErrorCode.FILE_SYSTEM_STOPPING,
                String.format("File system \"%s\" is stopping", fileSystemName),
                Map.of(PROPERTY_FILE_SYSTEM_NAME, fileSystemName));
    }

    public CatalogFileSystemStoppingException(String message, Map<String, String> details) {
        super(CatalogErrorCode.FILE_SYSTEM_STOPPING, message, details);
    }
}
