/*
 * Signals that no evaluation log item has the given UUID, carrying its code and the id as text
 * under the evaluation-id details key.
 */
package ru.valvario.catalog.spi.exception;

import java.util.Map;
import java.util.UUID;

public class CatalogMaintenancePolicyEvaluationLogItemDoesNotExistException extends CatalogException {

    public static final String PROPERTY_EVALUATION_ID = "evaluation-id";

    /**
     * evaluationId.toString() is called before the superclass constructor runs, so a null id
     * throws NullPointerException; a valid id appears in both message and details as its standard
     * hyphenated UUID string.
     */
    public CatalogMaintenancePolicyEvaluationLogItemDoesNotExistException(UUID evaluationId) {
        super(
                CatalogErrorCode.MAINTENANCE_POLICY_EVALUATION_LOG_ITEM_DOESNT_EXIST,
                String.format("Evaluation log item \"%s\" does not exist", evaluationId),
                Map.of(PROPERTY_EVALUATION_ID, evaluationId.toString())
        );
    }

    /**
     * Callers supply their own message and details while the error code stays fixed.
     */
    public CatalogMaintenancePolicyEvaluationLogItemDoesNotExistException(String message, Map<String, String> details) {
        super(CatalogErrorCode.MAINTENANCE_POLICY_EVALUATION_LOG_ITEM_DOESNT_EXIST, message, details);
    }

}
