/*
 * Exposes two JSON endpoints at the catalog resource root. The public start-login endpoint asks
 * the OpenID Connect service to begin an authorization-code flow for a named principal. When a
 * flow starts, it returns the authorization URI and sets an encrypted state cookie. The
 * authenticated me endpoint reports the caller's name, plus a logout URL when the principal
 * belongs to an OpenID Connect security provider. The nested records fix the hyphenated JSON field
 * names used on the wire.
 */
package ru.valvario.catalog.server.rest;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.inject.Inject;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.ResponseBuilder;
import jakarta.ws.rs.core.SecurityContext;

import java.util.Optional;
import java.util.UUID;

import ru.valvario.catalog.core.principal.PrincipalService;
import ru.valvario.catalog.core.security.provider.SecurityProviderService;
import ru.valvario.catalog.server.ExternalUriInfo;
import ru.valvario.catalog.server.oidc.OpenIDConnectCookies;
import ru.valvario.catalog.server.oidc.OpenIDConnectService;
import ru.valvario.catalog.server.oidc.OpenIDConnectStartCodeFlowRequestEx;
import ru.valvario.catalog.server.security.ResourceSecurity;
import ru.valvario.catalog.server.security.ResourceType;
import ru.valvario.catalog.spi.exception.CatalogInternalServerErrorException;

import static jakarta.ws.rs.core.MediaType.APPLICATION_JSON;
import static ru.valvario.catalog.server.oidc.OpenIDConnectCookies.OIDC_CODE_FLOW_STATE;
import static ru.valvario.catalog.server.security.ResourceSecurity.Type.AUTHENTICATED;
import static ru.valvario.catalog.server.security.ResourceSecurity.Type.PUBLIC;
import static ru.valvario.catalog.server.security.ResourceType.Type.CATALOG;

@ResourceType(CATALOG)
@Path("/")
public class CatalogLoginResource
{
    private final PrincipalService principalService;
    private final SecurityProviderService securityProviderService;
    private final OpenIDConnectService openIDConnectService;

    @Inject
    public CatalogLoginResource(
            PrincipalService principalService,
            SecurityProviderService securityProviderService,
            OpenIDConnectService openIDConnectService)
    {
        this.principalService = principalService;
        this.securityProviderService = securityProviderService;
        this.openIDConnectService = openIDConnectService;
    }

    @POST
    @Produces(APPLICATION_JSON)
    @Consumes(APPLICATION_JSON)
    @Path("start-login")
    @ResourceSecurity(PUBLIC)
    public Response startLogin(CatalogStartLoginRequest loginRequest, @Context ContainerRequestContext requestContext)
    {
        // An empty result means no code flow was started for this name; the client then receives a
        // null redirect-url instead of an error.
        Optional<OpenIDConnectStartCodeFlowRequestEx> startCodeFlowRequest =
                openIDConnectService.startOpenIDConnectCodeFlow(loginRequest.principalName(), requestContext);

        ResponseBuilder responseBuilder;

        if(startCodeFlowRequest.isPresent()) {
            // The encrypted state goes into the cookie that ExternalOAuthResource.callback later
            // reads back, and the request's validUntil is passed along with it.
            responseBuilder = Response.ok(new CatalogStartLoginResponse(startCodeFlowRequest.get().request().authorizationUri().toString()))
                    .cookie(OIDC_CODE_FLOW_STATE.create(startCodeFlowRequest.get().encryptedState(),
                            Optional.of(startCodeFlowRequest.get().request().validUntil())));

        } else {
            responseBuilder = Response.ok(new CatalogStartLoginResponse(null));
        }

        // This runs on both branches, after the state cookie is added, so leftover session cookies
        // are removed whether or not a flow was started.
        OpenIDConnectCookies.deleteSessionCookies(responseBuilder, requestContext);
        return responseBuilder.build();
    }

    @GET
    @Produces(APPLICATION_JSON)
    @Path("me")
    @ResourceSecurity(AUTHENTICATED)
    public Response me(@Context SecurityContext securityContext, @Context ContainerRequestContext requestContext)
    {
        String principalName = securityContext.getUserPrincipal().getName();
        Optional<UUID> securityProviderId = principalService.principalSecurityProvider(principalName);

        // A principal with no recorded security provider is treated as a server fault, and no
        // partial response is returned.
        if(securityProviderId.isEmpty())
            throw new CatalogInternalServerErrorException("Failed to find principal security provider");

        // This stays null unless the provider is an OpenID Connect one, so other principals get no
        // logout link.
        String logoutUrl = null;

        // The link points at the logout path served by CatalogLogoutResource, resolved against the
        // externally visible request URI.
        if(securityProviderService.isOpenIDConnectProvider(securityProviderId.get()))
            logoutUrl = ExternalUriInfo.from(requestContext).absolutePath("logout").toString();

        return Response.ok(new CatalogMeResponse(principalName, logoutUrl)).build();
    }

    @JsonTypeName("MeResponse")
    public record CatalogMeResponse(String principalName, String logoutUrl)
    {
        @JsonCreator
        public CatalogMeResponse
        {
        }

        @JsonProperty("principal-name")
        public String principalName()
        {
            return principalName;
        }

        @JsonProperty("logout-url")
        public String logoutUrl()
        {
            return logoutUrl;
        }
    }

    /**
     * The request body carries a single principal-name field, which is passed unchanged to
     * startOpenIDConnectCodeFlow.
     */
    @JsonTypeName("StartLoginRequest")
    public record CatalogStartLoginRequest(String principalName)
    {
        @JsonCreator
        public CatalogStartLoginRequest
        {
        }

        @JsonProperty("principal-name")
        public String principalName()
        {
            return principalName;
        }
    }

    /**
     * redirect-url is null when the service started no code flow for the requested principal.
     */
    @JsonTypeName("StartLoginResponse")
    public record CatalogStartLoginResponse(String redirectUrl)
    {
        @JsonCreator
        public CatalogStartLoginResponse
        {
        }

        @JsonProperty("redirect-url")
        public String redirectUrl()
        {
            return redirectUrl;
        }
    }
}
