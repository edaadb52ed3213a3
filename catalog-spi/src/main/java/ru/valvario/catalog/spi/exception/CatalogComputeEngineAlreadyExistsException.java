/*
 * Error for a compute engine name that is already taken, code 5002 (CCE-00005002), built from the
 * name or from a given message and details.
 */
package ru.valvario.catalog.spi.exception;

import java.util.Map;

public class CatalogComputeEngineAlreadyExistsException extends CatalogException {

	public static final String PROPERTY_COMPUTE_ENGINE_NAME = "compute-engine-name";

	/**
	 * A null name makes Map.of throw NullPointerException.
	 */
	public CatalogComputeEngineAlreadyExistsException(String computeEngineName) {
		super(
				CatalogErrorCode.COMPUTE_ENGINE_ALREADY_EXISTS,
				String.format("Compute engine \"%s\" already exists", computeEngineName),
				Map.of(PROPERTY_COMPUTE_ENGINE_NAME, computeEngineName));
	}

	public CatalogComputeEngineAlreadyExistsException(String message, Map<String, String> details) {
		super(CatalogErrorCode.COMPUTE_ENGINE_ALREADY_EXISTS, message, details);
	}
}
