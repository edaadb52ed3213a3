/*
 * Error raised when a compute engine is stopping, code 5003 (CCE-00005003), built from the engine
 * name or from a given message and details.
 */
package ru.valvario.catalog.spi.exception;

import java.util.Map;

public class CatalogComputeEngineStoppingException extends CatalogException {

	public static final String PROPERTY_COMPUTE_ENGINE_NAME = "compute-engine-name";

	/**
	 * A null name makes Map.of throw NullPointerException.
	 */
	public CatalogComputeEngineStoppingException(String engineName) {
		super(
				CatalogErrorCode.COMPUTE_ENGINE_STOPPING,
				String.format("Engine \"%s\" is stopping", engineName),
				Map.of(PROPERTY_COMPUTE_ENGINE_NAME, engineName));
	}

	public CatalogComputeEngineStoppingException(String message, Map<String, String> details) {
		super(CatalogErrorCode.COMPUTE_ENGINE_STOPPING, message, details);
	}
}
