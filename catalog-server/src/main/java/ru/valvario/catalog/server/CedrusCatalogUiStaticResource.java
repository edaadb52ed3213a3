package ru.valvario.catalog.server;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.core.Response;

import java.io.InputStream;
import java.net.URLConnection;

import ru.valvario.catalog.server.security.ResourceSecurity;
import ru.valvario.catalog.server.security.ResourceType;

import static ru.valvario.catalog.server.security.ResourceSecurity.Type.PUBLIC;

/**
 * The web UI's static files, shipped under "ui/" in the server's resources. A path with no such
 * file (the UI's own pages, such as /ui/login) gets the index page.
 */
@ResourceType(ResourceType.Type.OTHER)
@ResourceSecurity(PUBLIC)
@Path("/ui")
public class CedrusCatalogUiStaticResource
{
    private static final String INDEX = "index.html";

    @GET
    public Response index()
    {
        return file(INDEX);
    }

    @GET
    @Path("{path: .*}")
    public Response file(@PathParam("path") String path)
    {
        InputStream stream = path.isEmpty() || path.contains("..") ? null : resource(path);
        String name = stream == null ? INDEX : path;
        String contentType = URLConnection.guessContentTypeFromName(name);
        return Response.ok(stream != null ? stream : resource(INDEX), contentType != null ? contentType : "application/octet-stream").build();
    }

    private static InputStream resource(String path)
    {
        return CedrusCatalogUiStaticResource.class.getResourceAsStream("/ui/" + path);
    }
}
