/*
 * Reports that a file system is still referenced by other catalog objects, under
 * FILE_SYSTEM_IN_USE.
 */
package ru.valvario.catalog.spi.exception;

import java.util.Map;

public class CatalogFileSystemInUseException extends CatalogException {
    public static final String PROPERTY_FILE_SYSTEM_NAME = "file-system-name";

    /**
     * The name goes into the message and the details; Map.of rejects a null name.
     */
    public CatalogFileSystemInUseException(String fileSystemName) {
        super(
                CatalogErrorCode.FILE_SYSTEM_IN_USE,
                String.format("File system \"%s\" is used by other catalog objects", fileSystemName),
                Map.of(PROPERTY_FILE_SYSTEM_NAME, fileSystemName));
    }

    public CatalogFileSystemInUseException(String message, Map<String, String> details) {
        super(CatalogErrorCode.FILE_SYSTEM_IN_USE, message, details);
    }
}
