/*
 * Placeholder engine for one that failed to start. check and createOperationFactory rethrow the
 * stored exception, so each use reports the startup failure. cancel and close do nothing, since no
 * engine was started and closing the placeholder must not fail.
 */
package ru.valvario.catalog.core.computeengine;

import java.util.Map;
import java.util.UUID;

import ru.valvario.catalog.spi.computeengine.CatalogComputeEngine;
import ru.valvario.catalog.spi.computeengine.CatalogComputeEngineOperationFactory;
import ru.valvario.catalog.spi.exception.CatalogException;

public class FaultyComputeEngine
        implements CatalogComputeEngine
{
    private final CatalogException exception;

    public FaultyComputeEngine(CatalogException exception)
    {
        this.exception = exception;
    }

    @Override
    public Map<String, String> check()
    {
        throw exception;
    }

    @Override
    public CatalogComputeEngineOperationFactory createOperationFactory(String operationName, Map<String, String> operationParameters)
    {
        throw exception;
    }

    @Override
    public void cancel(UUID operationId) { }

    @Override
    public void close() { }
}
