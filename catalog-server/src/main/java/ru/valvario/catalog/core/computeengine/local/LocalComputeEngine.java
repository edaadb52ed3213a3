/*
 * Runs maintenance in-process. An operation name is matched case-insensitively to a factory for
 * expiring snapshots or removing orphan files, and the factory receives the shared time supplier
 * and the raw parameters. Any other name is rejected as a bad request. Nothing runs here in the
 * background, so cancel and close have no state to release, and check reports only the server
 * version.
 */
package ru.valvario.catalog.core.computeengine.local;

import com.google.inject.Inject;

import java.util.Map;
import java.util.UUID;

import ru.valvario.catalog.CurrentTimeSupplier;
import ru.valvario.catalog.server.ServerVersion;
import ru.valvario.catalog.spi.computeengine.CatalogComputeEngine;
import ru.valvario.catalog.spi.computeengine.CatalogComputeEngineOperationFactory;
import ru.valvario.catalog.spi.exception.CatalogBadRequestException;

public class LocalComputeEngine
    implements CatalogComputeEngine
{
    @Inject
    public LocalComputeEngine(ServerVersion serverVersion, CurrentTimeSupplier timeSupplier)
    {
        this.serverVersion = serverVersion;
        this.timeSupplier = timeSupplier;
    }

    @Override
    public CatalogComputeEngineOperationFactory createOperationFactory(
        String operationName,
        Map<String, String> operationParameters)
    {
        // The name is compared case-insensitively, so "Expire-Snapshots" selects the same factory
        // as "expire-snapshots".
        if ("expire-snapshots".equalsIgnoreCase(operationName)) {
            return new LocalExpireSnapshotsOperationFactory(timeSupplier, operationParameters);
        }
        else if ("remove-orphan-files".equalsIgnoreCase(operationName)) {
            return new LocalRemoveOrphanFilesOperationFactory(timeSupplier, operationParameters);
        }
        // The error lists the supported names so the caller can correct the request.
        throw new CatalogBadRequestException(String.format("Unsupported operation: \"%s\". Supported operations: %s and %s",
            operationName,
            "remove-orphan-files",
            "expire-snapshots"));
    }

    @Override
    public void cancel(UUID operationId)
    {
        // nothing to do
    }

    @Override
    public Map<String, String> check()
    {
        return Map.of("catalog-version", serverVersion.getVersion());
    }

    @Override
    public void close()
    {
        // nothing to do
    }

    private final ServerVersion serverVersion;
    private final CurrentTimeSupplier timeSupplier;
}
