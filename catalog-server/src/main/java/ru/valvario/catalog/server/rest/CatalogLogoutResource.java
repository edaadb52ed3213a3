/*
 * Ends a browser session through a public GET. The handler starts from the UI login page URL. If
 * the request carries an OpenID Connect session, the service replaces that URL with its own logout
 * URI. The response is a 303 redirect that also deletes the session cookies.
 */
package ru.valvario.catalog.server.rest;

import com.google.inject.Inject;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.ResponseBuilder;

import java.net.URI;
import java.util.Optional;

import ru.valvario.catalog.server.ExternalUriInfo;
import ru.valvario.catalog.server.oidc.OpenIDConnectCookies;
import ru.valvario.catalog.server.oidc.OpenIDConnectService;
import ru.valvario.catalog.server.oidc.OpenIDConnectSession;
import ru.valvario.catalog.server.security.ResourceSecurity;
import ru.valvario.catalog.server.security.ResourceType;

import static jakarta.ws.rs.core.MediaType.APPLICATION_JSON;
import static ru.valvario.catalog.server.security.ResourceSecurity.Type.PUBLIC;
import static ru.valvario.catalog.server.security.ResourceType.Type.CATALOG;

@ResourceType(CATALOG)
@Path("/")
public class CatalogLogoutResource
{
    private final OpenIDConnectService openIDConnectService;

    @Inject
    public CatalogLogoutResource(
            OpenIDConnectService openIDConnectService)
    {
        this.openIDConnectService = openIDConnectService;
    }

    @GET
    @Produces(APPLICATION_JSON)
    @Path("logout")
    @ResourceSecurity(PUBLIC)
    public Response logout(@Context ContainerRequestContext requestContext)
    {
        // This is the target used as-is when no session is found, and it is also handed to the
        // service as the post-logout redirect.
        URI postLogoutRedirectUri = ExternalUriInfo.from(requestContext).absolutePath("/ui/login");

        Optional<OpenIDConnectSession> session = openIDConnectService.sessionFromRequest(requestContext);

        if(session.isPresent()) {
            // The URI returned by the service replaces the default, so the browser is sent where
            // the service decides, with the login page passed in as the place to return to.
            postLogoutRedirectUri = openIDConnectService.logout(session.get(), postLogoutRedirectUri);
        }

        ResponseBuilder responseBuilder = Response.seeOther(postLogoutRedirectUri);
        // Cookies are cleared on both paths, so even a request without a recognized session leaves
        // with its session cookies deleted.
        OpenIDConnectCookies.deleteSessionCookies(responseBuilder, requestContext);
        return responseBuilder.build();
    }
}
