/*
 * Serves two JSON endpoints at the root path for catalog login. start-login is public: it asks
 * OpenIDConnectService to begin an authorization code flow for the named principal, returns the
 * authorization URL, stores the encrypted flow state in a cookie, and clears any OIDC session
 * cookies. me requires an authenticated caller: it resolves the caller's security provider through
 * PrincipalService and SecurityProviderService, and offers a logout URL only for OIDC providers.
 * The nested records are the request and response bodies, with hyphenated JSON property names.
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

@ResourceType(ResourceType.Type.CATALOG)
@Path("/")
public class CatalogLoginResource
{
    private final PrincipalService principalService;
    private final SecurityProviderService securityProviderService;
    private final OpenIDConnectService openIDConnectService;

    /**
     * Guice supplies the three services. The resource keeps no other state, and these references
     * never change after construction.
     */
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
    @Produces({APPLICATION_JSON})
    @Consumes({APPLICATION_JSON})
    @Path("start-login")
    @ResourceSecurity(PUBLIC)
    public Response startLogin(
            CatalogStartLoginRequest loginRequest,
            @Context ContainerRequestContext requestContext)
    {
        // The service may return an empty Optional, and the branch below handles that case without
        // an error.
        Optional<OpenIDConnectStartCodeFlowRequestEx> startCodeFlowRequest = openIDConnectService.startOpenIDConnectCodeFlow(loginRequest.principalName(), requestContext);

        ResponseBuilder responseBuilder;
        if (startCodeFlowRequest.isPresent()) {
            // The cookie expires at the authorization request's validUntil, so the stored state
            // lapses together with the authorization URL sent to the client.
            responseBuilder = Response.ok(new CatalogStartLoginResponse(startCodeFlowRequest.get().request().authorizationUri().toString()))
                    .cookie(OIDC_CODE_FLOW_STATE.create(startCodeFlowRequest.get().encryptedState(), Optional.of(startCodeFlowRequest.get().request().validUntil())));
        }
        else {
            // When no flow is started, the call still answers 200 and carries a null redirect URL.
            responseBuilder = Response.ok(new CatalogStartLoginResponse(null));
        }

        // delete OIDC session cookies in either case
        OpenIDConnectCookies.deleteSessionCookies(responseBuilder, requestContext);

        // Cookie deletion has to be added to the builder before build(), because the built
        // Response is what the client receives.
        return responseBuilder.build();
    }

    @GET
    @Produces({APPLICATION_JSON})
    @Path("me")
    @ResourceSecurity(AUTHENTICATED)
    public Response me(
            @Context SecurityContext securityContext,
            @Context ContainerRequestContext requestContext)
    {
        String principalName = securityContext.getUserPrincipal().getName();

        Optional<UUID> securityProviderId = principalService.principalSecurityProvider(principalName).securityProviderId();
        // A principal with no security provider id is reported as an internal server error, not as
        // a response without logout information.
        if (securityProviderId.isEmpty()) {
            throw new CatalogInternalServerErrorException("Failed to find principal security provider");
        }

        String logoutUrl = null;
        // logout-url stays null unless the provider is OpenID Connect. The URL is built from the
        // request context through ExternalUriInfo, with logout as the path.
        if (securityProviderService.isOpenIDConnectProvider(securityProviderId.get())) {
            logoutUrl = ExternalUriInfo.from(requestContext).absolutePath("logout").toString();
        }

        return Response.ok(new CatalogMeResponse(principalName, logoutUrl)).build();
    }

    @JsonTypeName("MeResponse")
    public record CatalogMeResponse(String principalName, String logoutUrl)
    {
        /**
         * The JsonCreator on the compact constructor lets Jackson build the record from JSON as
         * well as write it.
         */
        @JsonCreator
        public CatalogMeResponse {}

        /**
         * These overrides only attach hyphenated JSON names, so clients see principal-name and
         * logout-url rather than the component names.
         */
        @JsonProperty("principal-name")
        @Override
        public String principalName()
        {
            return principalName;
        }

        @JsonProperty("logout-url")
        @Override
        public String logoutUrl()
        {
            return logoutUrl;
        }
    }

    @JsonTypeName("StartLoginRequest")
    public record CatalogStartLoginRequest(String principalName)
    {
        /**
         * Jackson builds this request body through the annotated compact constructor, and the
         * principal name arrives as principal-name.
         */
        @JsonCreator
        public CatalogStartLoginRequest {}

        @JsonProperty("principal-name")
        @Override
        public String principalName()
        {
            return principalName;
        }
    }

    @JsonTypeName("StartLoginResponse")
    public record CatalogStartLoginResponse(String redirectUrl)
    {
        @JsonCreator
        public CatalogStartLoginResponse {}

        /**
         * A null redirect-url tells the client that start-login began no code flow.
         */
        @JsonProperty("redirect-url")
        @Override
        public String redirectUrl()
        {
            return redirectUrl;
        }
    }
}
