/*
 * Error for an object group that other catalog objects still use, code 6003 (CCE-00006003), built
 * from the name or from a given message and details.
 */
package ru.valvario.catalog.spi.exception;

import java.util.Map;

public class CatalogObjectGroupInUseException extends CatalogException {

	public static final String PROPERTY_OBJECT_GROUP_NAME = "object-group-name";

	/**
	 * A null name makes Map.of throw NullPointerException.
	 */
	public CatalogObjectGroupInUseException(String objectGroupName) {
		super(
				CatalogErrorCode.OBJECT_GROUP_IN_USE,
				String.format("Iceberg object group \"%s\" is used by other catalog objects", objectGroupName),
				Map.of(PROPERTY_OBJECT_GROUP_NAME, objectGroupName));
	}

	public CatalogObjectGroupInUseException(String message, Map<String, String> details) {
		super(CatalogErrorCode.OBJECT_GROUP_IN_USE, message, details);
	}
}
