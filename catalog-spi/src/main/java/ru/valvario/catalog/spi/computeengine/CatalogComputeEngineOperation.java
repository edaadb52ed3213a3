package ru.valvario.catalog.spi.computeengine;

import java.util.Map;

/**
 * One maintenance operation on one table, created by a CatalogComputeEngineOperationFactory.
 */
public interface CatalogComputeEngineOperation {
    /**
     * Run the operation.
     * @param operationContext operation id, engine config and other context of the run
     * @return operation result, which the factory's result aggregator combines over all tables
     */
    Map<String, String> execute(CatalogComputeEngineOperationContext operationContext);
}
