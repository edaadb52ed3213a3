/*
 * Error for a missing item inside an object group, code 6004 (CCE-00006004), built from the group
 * name and item id or from a given message and details.
 */
package ru.valvario.catalog.spi.exception;

import java.util.Map;

public class CatalogObjectGroupItemDoesNotExistException extends CatalogException {

	public static final String PROPERTY_OBJECT_GROUP_NAME = "object-group-name";

	public static final String PROPERTY_ITEM_ID = "item-id";

	/**
	 * Details carry both the group name and the item id; if either is null, Map.of throws
	 * NullPointerException.
	 */
	public CatalogObjectGroupItemDoesNotExistException(String objectGroupName, String itemId) {
		super(
				CatalogErrorCode.OBJECT_GROUP_ITEM_DOESNT_EXIST,
				String.format("Iceberg object group \"%s\" item \"%s\" does not exist", objectGroupName, itemId),
				Map.of(PROPERTY_OBJECT_GROUP_NAME, objectGroupName, PROPERTY_ITEM_ID, itemId));
	}

	public CatalogObjectGroupItemDoesNotExistException(String message, Map<String, String> details) {
		super(CatalogErrorCode.OBJECT_GROUP_ITEM_DOESNT_EXIST, message, details);
	}
}
