/*
 * Groups the principal name, the operation id and the engine config map into one record value.
 */
package ru.valvario.catalog.spi.computeengine;

import java.util.Map;
import java.util.UUID;

public record CatalogComputeEngineOperationContext(
        String principalName,
        UUID operationId,
        Map<String, String> engineConfig) {
}
