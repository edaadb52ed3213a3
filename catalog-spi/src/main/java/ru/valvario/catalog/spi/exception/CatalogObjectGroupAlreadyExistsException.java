/*
 * Error for an object group name that is already taken, code 6002 (CCE-00006002), built from the
 * name or from a given message and details.
 */
package ru.valvario.catalog.spi.exception;

import java.util.Map;

public class CatalogObjectGroupAlreadyExistsException extends CatalogException {

	public static final String PROPERTY_OBJECT_GROUP_NAME = "object-group-name";

	/**
	 * A null name makes Map.of throw NullPointerException.
	 */
	public CatalogObjectGroupAlreadyExistsException(String objectGroupName) {
		super(
				CatalogErrorCode.OBJECT_GROUP_ALREADY_EXISTS,
				String.format("Iceberg object group \"%s\" already exists", objectGroupName),
				Map.of(PROPERTY_OBJECT_GROUP_NAME, objectGroupName));
	}

	public CatalogObjectGroupAlreadyExistsException(String message, Map<String, String> details) {
		super(CatalogErrorCode.OBJECT_GROUP_ALREADY_EXISTS, message, details);
	}
}
