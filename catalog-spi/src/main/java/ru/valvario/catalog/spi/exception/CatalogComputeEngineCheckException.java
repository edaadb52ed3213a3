/*
 * Error for a failed compute engine check, code 5004 (CCE-00005004), built from the engine name
 * and a reason or from a given message and details.
 */
package ru.valvario.catalog.spi.exception;

import java.util.Map;

public class CatalogComputeEngineCheckException extends CatalogException {

	public static final String PROPERTY_COMPUTE_ENGINE_NAME = "compute-engine-name";

	/**
	 * The reason goes only into the message text; details hold just the engine name.
	 */
	public CatalogComputeEngineCheckException(String computeEngineName, String errorMessage) {
		super(
				CatalogErrorCode.COMPUTE_ENGINE_CHECK_ERROR,
				String.format("Compute engine \"%s\" check failed: %s", computeEngineName, errorMessage),
				Map.of(PROPERTY_COMPUTE_ENGINE_NAME, computeEngineName));
	}

	public CatalogComputeEngineCheckException(String message, Map<String, String> details) {
		super(CatalogErrorCode.COMPUTE_ENGINE_CHECK_ERROR, message, details);
	}
}
