package ru.valvario.catalog.server;

import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.core.UriInfo;

import java.net.URI;

/**
 * URIs as the client sees the server. The request URI already reflects forwarded headers when
 * the HTTP server processes them (server.http.process-forwarded).
 */
public final class ExternalUriInfo
{
    private final UriInfo uriInfo;

    private ExternalUriInfo(UriInfo uriInfo)
    {
        this.uriInfo = uriInfo;
    }

    public static ExternalUriInfo from(ContainerRequestContext requestContext)
    {
        return new ExternalUriInfo(requestContext.getUriInfo());
    }

    public URI absolutePath(String path)
    {
        return uriInfo.getBaseUriBuilder().path(path).build();
    }

    public URI fullRequestUri()
    {
        return uriInfo.getRequestUri();
    }
}
