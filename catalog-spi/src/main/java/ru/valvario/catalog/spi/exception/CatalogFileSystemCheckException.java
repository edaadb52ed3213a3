/*
 * Error for a failed file system check, code 3005 (CCE-00003005), built from the file system name
 * and a reason or from a given message and details.
 */
package ru.valvario.catalog.spi.exception;

import java.util.Map;

public class CatalogFileSystemCheckException extends CatalogException {

	public static final String PROPERTY_FILE_SYSTEM_NAME = "file-system-name";

	/**
	 * Details hold only the file system name, not the reason.
	 */
	public CatalogFileSystemCheckException(String fileSystemName, String errorMessage) {
		super(
				CatalogErrorCode.FILE_SYSTEM_CHECK_ERROR,
				String.format("File system \"%s\" check failed: %s", fileSystemName, errorMessage),
				Map.of(PROPERTY_FILE_SYSTEM_NAME, fileSystemName));
	}

	public CatalogFileSystemCheckException(String message, Map<String, String> details) {
		super(CatalogErrorCode.FILE_SYSTEM_CHECK_ERROR, message, details);
	}
}
