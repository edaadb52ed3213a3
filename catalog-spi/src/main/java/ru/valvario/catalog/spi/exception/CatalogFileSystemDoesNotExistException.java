/*
 * Reports a lookup of a file system name that is not present, under FILE_SYSTEM_DOESNT_EXIST.
 */
package ru.valvario.catalog.spi.exception;

import java.util.Map;

public class CatalogFileSystemDoesNotExistException extends CatalogException {
    public static final String PROPERTY_FILE_SYSTEM_NAME = "file-system-name";

    /**
     * The name appears quoted in the message and as the one details entry; a null name fails in
     * Map.of.
     */
    public CatalogFileSystemDoesNotExistException(String fileSystemName) {
        super(
                CatalogErrorCode.FILE_SYSTEM_DOESNT_EXIST,
                String.format("File system \"%s\" does not exist", fileSystemName),
                Map.of(PROPERTY_FILE_SYSTEM_NAME, fileSystemName));
    }

    public CatalogFileSystemDoesNotExistException(String message, Map<String, String> details) {
        super(CatalogErrorCode.FILE_SYSTEM_DOESNT_EXIST, message, details);
    }
}
