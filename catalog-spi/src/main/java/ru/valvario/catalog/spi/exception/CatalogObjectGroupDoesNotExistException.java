/*
 * Error for an unknown object group name, code 6001 (CCE-00006001), built from the name or from a
 * given message and details.
 */
package ru.valvario.catalog.spi.exception;

import java.util.Map;

public class CatalogObjectGroupDoesNotExistException extends CatalogException {

	public static final String PROPERTY_OBJECT_GROUP_NAME = "object-group-name";

	/**
	 * A null name makes Map.of throw NullPointerException.
	 */
	public CatalogObjectGroupDoesNotExistException(String objectGroupName) {
		super(
				CatalogErrorCode.OBJECT_GROUP_DOESNT_EXIST,
				String.format("Iceberg object group \"%s\" does not exist", objectGroupName),
				Map.of(PROPERTY_OBJECT_GROUP_NAME, objectGroupName));
	}

	public CatalogObjectGroupDoesNotExistException(String message, Map<String, String> details) {
		super(CatalogErrorCode.OBJECT_GROUP_DOESNT_EXIST, message, details);
	}
}
