/*
 * Error for an unknown compute engine name, code 5001 (CCE-00005001), built from the name or from
 * a given message and details.
 */
package ru.valvario.catalog.spi.exception;

import java.util.Map;

public class CatalogComputeEngineDoesNotExistException extends CatalogException {

	public static final String PROPERTY_COMPUTE_ENGINE_NAME = "compute-engine-name";

	/**
	 * A null name makes Map.of throw NullPointerException.
	 */
	public CatalogComputeEngineDoesNotExistException(String engineName) {
		super(
				CatalogErrorCode.COMPUTE_ENGINE_DOESNT_EXIST,
				String.format("Compute engine \"%s\" does not exist", engineName),
				Map.of(PROPERTY_COMPUTE_ENGINE_NAME, engineName));
	}

	public CatalogComputeEngineDoesNotExistException(String message, Map<String, String> details) {
		super(CatalogErrorCode.COMPUTE_ENGINE_DOESNT_EXIST, message, details);
	}
}
