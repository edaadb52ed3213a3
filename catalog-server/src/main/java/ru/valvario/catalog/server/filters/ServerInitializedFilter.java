/*
 * Blocks requests with a service-unavailable error until the server reports it is initialized. The
 * info endpoint is always let through, and the error type depends on the classified resource type.
 */
package ru.valvario.catalog.server.filters;

import jakarta.annotation.Priority;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;

import org.apache.iceberg.exceptions.ServiceUnavailableException;

import ru.valvario.catalog.server.ServerInitializationInfo;
import ru.valvario.catalog.server.security.ResourceType;
import ru.valvario.catalog.spi.exception.CatalogServiceUnavailableException;

@Priority(3)
public class ServerInitializedFilter
        implements ContainerRequestFilter
{
    private static final String INFO_PATH = "/v1/info";

    private static final String ERROR_MESSAGE = "ValvaRio Catalog server is still initializing";

    private final ServerInitializationInfo serverInitializationInfo;

    public ServerInitializedFilter(ServerInitializationInfo serverInitializationInfo)
    {
        this.serverInitializationInfo = serverInitializationInfo;
    }

    @Override
    public void filter(ContainerRequestContext requestContext)
    {
        // Once the server is initialized, every request takes this early return and the later
        // checks never run.
        if (serverInitializationInfo.isInitialized()) {
            return;
        }

        if (bypassInitializationCheck(requestContext)) {
            return;
        }

        // Priority 3 places this after classification but before authentication, so during startup
        // clients see "unavailable" rather than an authentication error.
        ResourceType.Type resourceType = RequestClassifierFilter.getRequestType(requestContext);

        switch (resourceType) {
            case CATALOG:
            case CATALOG_MANAGEMENT_READ:
            case OTHER:
                throw new CatalogServiceUnavailableException(ERROR_MESSAGE);
            case ICEBERG:
                throw new ServiceUnavailableException(ERROR_MESSAGE);
            // Any resource type not listed above passes even before initialization.
            default:
                return;
        }
    }

    private static boolean bypassInitializationCheck(ContainerRequestContext requestContext)
    {
        // Exact comparison against the full request URI path. A trailing slash, or a path under a
        // servlet context prefix, does not match and so is not bypassed.
        String path = requestContext.getUriInfo().getRequestUri().getPath();
        return INFO_PATH.equals(path);
    }
}
