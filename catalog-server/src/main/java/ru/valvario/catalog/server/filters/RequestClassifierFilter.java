/*
 * Each instance tags every request it filters with one resource type fixed at construction, stored
 * under an internal property. Later filters and servlet code read it back through the static
 * getters, which default to OTHER when nothing was set.
 */
package ru.valvario.catalog.server.filters;

import jakarta.annotation.Priority;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;

import ru.valvario.catalog.server.security.ResourceType;

@Priority(2)
public class RequestClassifierFilter
        implements ContainerRequestFilter
{
    /**
     * The "$internal" key prefix is shared with RequestIdFilter's correlation property.
     */
    private static final String PROPERTY_REQUEST_TYPE = "valvario.catalog.$internal.request-type";

    private final ResourceType.Type type;

    public RequestClassifierFilter(ResourceType.Type type)
    {
        this.type = type;
    }

    /**
     * Servlet-side variant that reads the same key from the request attributes rather than from
     * JAX-RS properties.
     */
    public static ResourceType.Type getRequestType(HttpServletRequest request)
    {
        ResourceType.Type res = (ResourceType.Type) request.getAttribute(PROPERTY_REQUEST_TYPE);
        if (res == null) {
            return ResourceType.Type.OTHER;
        }
        return res;
    }

    public static ResourceType.Type getRequestType(ContainerRequestContext requestContext)
    {
        ResourceType.Type res = (ResourceType.Type) requestContext.getProperty(PROPERTY_REQUEST_TYPE);
        if (res == null) {
            return ResourceType.Type.OTHER;
        }
        return res;
    }

    @Override
    public void filter(ContainerRequestContext requestContext)
    {
        // Priority 2 makes this run before ServerInitializedFilter and AuthenticationFilter, both
        // of which read this property.
        requestContext.setProperty(PROPERTY_REQUEST_TYPE, type);
    }
}
