/*
 * Holds the aggregated result, the per-object errors and the top-level error; hasError is true
 * when either kind of error is present.
 */
package ru.valvario.catalog.core.maintenance;

import java.util.Map;

record MaintenanceOperationResult(
        Map<String, String> result,
        Map<String, String> objectErrors,
        String error) {

    boolean hasError() {
        return error != null || (objectErrors != null && !objectErrors.isEmpty());
    }
}
