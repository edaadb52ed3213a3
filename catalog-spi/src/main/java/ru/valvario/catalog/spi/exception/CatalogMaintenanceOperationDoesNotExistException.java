/*
 * Error for an unknown maintenance operation id, code 7001 (CCE-00007001), built from a UUID or
 * from a given message and details.
 */
package ru.valvario.catalog.spi.exception;

import java.util.Map;
import java.util.UUID;

public class CatalogMaintenanceOperationDoesNotExistException extends CatalogException {

	public static final String PROPERTY_OPERATION_ID = "operation-id";

	/**
	 * The UUID is stored in details as its string form; a null id throws NullPointerException at
	 * toString.
	 */
	public CatalogMaintenanceOperationDoesNotExistException(UUID operationId) {
		super(
				CatalogErrorCode.MAINTENANCE_OPERATION_DOESNT_EXIST,
				String.format("Operation \"%s\" does not exist", operationId.toString()),
				Map.of(PROPERTY_OPERATION_ID, operationId.toString()));
	}

	public CatalogMaintenanceOperationDoesNotExistException(String message, Map<String, String> details) {
		super(CatalogErrorCode.MAINTENANCE_OPERATION_DOESNT_EXIST, message, details);
	}
}
