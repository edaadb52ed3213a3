/*
 * Receives the browser redirect that finishes the OpenID Connect code flow begun by
 * CatalogLoginResource.startLogin. The callback rejects a provider error, a non-secure request or
 * a missing state cookie. It then hands the code, the state and the encrypted state cookie to the
 * service, which builds a session. On success it redirects to the UI with session cookies
 * attached; on any rejection it redirects to the login page with an error cookie. The one-time
 * state cookie is deleted on every path.
 */
package ru.valvario.catalog.server.rest;

import com.google.inject.Inject;

import io.airlift.log.Logger;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.ResponseBuilder;

import java.util.Optional;

import ru.valvario.catalog.server.ExternalUriInfo;
import ru.valvario.catalog.server.oidc.OpenIDConnectService;
import ru.valvario.catalog.server.oidc.OpenIDConnectSession;
import ru.valvario.catalog.server.security.ResourceSecurity;
import ru.valvario.catalog.server.security.ResourceType;
import ru.valvario.catalog.spi.security.OpenIDConnectException;

import static jakarta.ws.rs.core.MediaType.TEXT_HTML;
import static jakarta.ws.rs.core.Response.seeOther;
import static ru.valvario.catalog.server.oidc.OpenIDConnectCookies.OIDC_CODE_FLOW_STATE;
import static ru.valvario.catalog.server.oidc.OpenIDConnectCookies.OIDC_LOGIN_ERROR_COOKIE;
import static ru.valvario.catalog.server.oidc.OpenIDConnectCookies.attachSessionCookies;
import static ru.valvario.catalog.server.security.ResourceSecurity.Type.PUBLIC;
import static ru.valvario.catalog.server.security.ResourceType.Type.OTHER;

@ResourceSecurity(PUBLIC)
@ResourceType(OTHER)
@Path(ExternalOAuthResource.ENDPOINT)
public class ExternalOAuthResource
{
    /**
     * Reuses the service's logger instance, so callback messages are logged under the same logger
     * as the service.
     */
    private static final Logger log = OpenIDConnectService.log;

    public static final String ENDPOINT = "/external-oauth/callback";

    private final OpenIDConnectService openIDConnectService;

    @Inject
    public ExternalOAuthResource(OpenIDConnectService openIDConnectService)
    {
        this.openIDConnectService = openIDConnectService;
    }

    @GET
    @Produces(TEXT_HTML)
    public Response callback(@QueryParam("state") String state, @QueryParam("code") String code,
            @QueryParam("error") String error, @QueryParam("error_description") String errorDescription,
            @QueryParam("error_uri") String errorUri, @Context ContainerRequestContext requestContext)
    {
        // An error parameter is checked first, so code and state are ignored when the provider
        // reports a failure. The message shown to the user is error_description, which may be
        // null.
        if(error != null) {
            log.debug("Authentication server error, state parameter: %s, error: %s, error_description: %s, error_uri: %s",
                    state, error, errorDescription, errorUri);
            return codeflowErrorResponse(requestContext, errorDescription);
        }

        // The callback must arrive over a secure connection; a non-secure request is turned away
        // before the state cookie is even read.
        if(!requestContext.getSecurityContext().isSecure()) {
            log.debug("Ignore authentication response from insecure request, state parameter: %s", state);
            return codeflowErrorResponse(requestContext, "Authentication response could not be verified: SSL is required");
        }

        // This is the cookie set by start-login; its encrypted value is passed together with the
        // state query parameter to finishOpenIDConnectCodeFlow.
        Optional<String> encryptedState = OIDC_CODE_FLOW_STATE.getValue(requestContext.getCookies());

        if(encryptedState.isEmpty()) {
            log.debug("Authentication response could not be verified, state cookie is missing, state parameter: %s", state);
            return codeflowErrorResponse(requestContext, "Authentication response could not be verified: state cookie is missing");
        }

        try {
            // Only OpenIDConnectException is turned into a login-page redirect carrying its
            // message; other exceptions propagate out of the method.
            OpenIDConnectSession session = openIDConnectService.finishOpenIDConnectCodeFlow(code, state, encryptedState.get(), requestContext);
            ResponseBuilder responseBuilder = seeOther(ExternalUriInfo.from(requestContext).absolutePath("/ui/"));
            attachSessionCookies(session, responseBuilder);
            // Deleting the state cookie after success means a repeated callback finds no state
            // cookie and is rejected at the earlier check.
            responseBuilder.cookie(OIDC_CODE_FLOW_STATE.delete(requestContext.getCookies()));
            return responseBuilder.build();
        } catch (OpenIDConnectException e) {
            return codeflowErrorResponse(requestContext, e.getMessage());
        }
    }

    /**
     * Redirects with 303 to /ui/login, deleting the state cookie and setting the login error
     * cookie with no explicit expiry. For example, a provider error without error_description sets
     * the cookie from a null message.
     */
    private Response codeflowErrorResponse(ContainerRequestContext requestContext, String error)
    {
        return seeOther(ExternalUriInfo.from(requestContext).absolutePath("/ui/login"))
                .cookie(OIDC_CODE_FLOW_STATE.delete(requestContext.getCookies()))
                .cookie(OIDC_LOGIN_ERROR_COOKIE.create(error, Optional.empty())).build();
    }
}
