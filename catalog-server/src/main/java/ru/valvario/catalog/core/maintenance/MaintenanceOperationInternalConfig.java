/*
 * Pairs a compute-engine id with an operation config and forwards the config's engine settings,
 * operation name, parameters and engine name through package-private accessors.
 */
package ru.valvario.catalog.core.maintenance;

import java.util.Map;
import java.util.UUID;

import ru.valvario.catalog.spi.model.MaintenanceOperationConfig;

public record MaintenanceOperationInternalConfig(
        UUID engineId,
        MaintenanceOperationConfig config) {

    Map<String, String> engineConfig() {
        return config.getEngineConfig();
    }

    String operationName() {
        return config.getOperationName();
    }

    Map<String, String> parameters() {
        return config.getParameters();
    }

    String engineNameForErrorMessage() {
        return config.getEngineName();
    }
}
