/*
 * Declares a compute engine that builds operation factories from a name and a properties map,
 * returns a string map from check and cancels an operation by UUID; close is redeclared without
 * the checked exception of AutoCloseable.
 */
package ru.valvario.catalog.spi.computeengine;

import java.util.Map;
import java.util.UUID;

public interface CatalogComputeEngine extends AutoCloseable {

    CatalogComputeEngineOperationFactory createOperationFactory(String operationName, Map<String, String> operationProperties);

    Map<String, String> check();

    void cancel(UUID operationId);

    @Override
    void close();
}
