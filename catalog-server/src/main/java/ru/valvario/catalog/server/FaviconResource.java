package ru.valvario.catalog.server;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import ru.valvario.catalog.server.security.ResourceSecurity;
import ru.valvario.catalog.server.security.ResourceType;

import static ru.valvario.catalog.server.security.ResourceSecurity.Type.PUBLIC;

@ResourceType(ResourceType.Type.OTHER)
@ResourceSecurity(PUBLIC)
@Path("/favicon.ico")
public class FaviconResource
{
    @GET
    @Produces("image/x-icon")
    public Response favicon()
    {
        return Response.ok(FaviconResource.class.getResourceAsStream("/favicon.ico")).build();
    }
}
