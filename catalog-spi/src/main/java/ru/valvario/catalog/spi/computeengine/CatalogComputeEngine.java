package ru.valvario.catalog.spi.computeengine;

import java.util.Map;
import java.util.UUID;

/**
 * Catalog compute engine interface. This interface is a connector between Iceberg Manager service and a compute engine.
 */
public interface CatalogComputeEngine extends AutoCloseable {
    /**
     * Create an operation factory to be used with an Iceberg table.
     * @param operationName operation name
     * @param operationParameters operation parameters
     * @return operation factory
     * @throws ru.valvario.catalog.spi.exception.CatalogBadRequestException if operation name is unknown, or any
     *      parameter is invalid or missing
     */
    CatalogComputeEngineOperationFactory createOperationFactory(
            String operationName,
            Map<String, String> operationParameters);

    /**
     * Check compute engine connection.
     * @return connection check details
     */
    Map<String, String> check();

    /**
     * Cancel a running operation.
     * @param operationId id of the operation to cancel
     */
    void cancel(UUID operationId);

    /**
     * Close the compute engine and free all underlying resources if necessary.
     */
    @Override
    void close();
}
