/*
 * Reports an attempt to add a file system whose name is already taken, under
 * FILE_SYSTEM_ALREADY_EXISTS.
 */
package ru.valvario.catalog.spi.exception;

import java.util.Map;

public class CatalogFileSystemAlreadyExistsException extends CatalogException {
    public static final String PROPERTY_FILE_SYSTEM_NAME = "file-system-name";

    /**
     * The name fills both the quoted message and the single details entry; Map.of rejects a null
     * name.
     */
    public CatalogFileSystemAlreadyExistsException(String fileSystemName) {
        super(
                CatalogErrorCode.FILE_SYSTEM_ALREADY_EXISTS,
                String.format("File system \"%s\" already exists", fileSystemName),
                Map.of(PROPERTY_FILE_SYSTEM_NAME, fileSystemName));
    }

    public CatalogFileSystemAlreadyExistsException(String message, Map<String, String> details) {
        super(CatalogErrorCode.FILE_SYSTEM_ALREADY_EXISTS, message, details);
    }
}
