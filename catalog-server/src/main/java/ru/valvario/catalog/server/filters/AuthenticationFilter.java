/*
 * Authenticates each JAX-RS request and attaches the resulting authentication context to it.
 * Credentials are tried in a fixed order: an OpenID Connect session found on the request, then a
 * bearer token, then HTTP basic credentials. The first that yields a principal wins, and an
 * X-ValvaRio-Subject header can then switch the subject. Each outcome fires an authentication
 * event carrying the client address and host stored by AddressIntrospectionFilter. Failure throws
 * an Iceberg or catalog exception depending on the request type, and management reads get an extra
 * authorizer check.
 */
package ru.valvario.catalog.server.filters;

import com.google.inject.Inject;

import jakarta.annotation.Priority;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.core.Response;

import java.time.Instant;
import java.util.Optional;

import org.apache.iceberg.exceptions.NotAuthorizedException;

import ru.valvario.catalog.CatalogUtils;
import ru.valvario.catalog.core.eventlistener.CatalogEventListenerManager;
import ru.valvario.catalog.core.principal.AuthenticatedPrincipal;
import ru.valvario.catalog.core.principal.AuthenticationContext;
import ru.valvario.catalog.core.principal.JwtCredentials;
import ru.valvario.catalog.core.principal.JwtTokenManager;
import ru.valvario.catalog.core.principal.PrincipalService;
import ru.valvario.catalog.core.security.authorization.Authorizer;
import ru.valvario.catalog.server.ExternalUriInfo;
import ru.valvario.catalog.server.oidc.OpenIDConnectCookies;
import ru.valvario.catalog.server.oidc.OpenIDConnectService;
import ru.valvario.catalog.server.oidc.OpenIDConnectSession;
import ru.valvario.catalog.server.security.BasicAuthentication;
import ru.valvario.catalog.server.security.ResourceType;
import ru.valvario.catalog.spi.eventlistener.CatalogAuthenticationEvent;
import ru.valvario.catalog.spi.exception.CatalogAuthenticationException;

import static jakarta.ws.rs.core.HttpHeaders.AUTHORIZATION;
import static jakarta.ws.rs.core.HttpHeaders.USER_AGENT;
import static java.util.Objects.requireNonNull;
import static ru.valvario.catalog.server.filters.AddressIntrospectionFilter.ATTR_REMOTE_ADDRESS;
import static ru.valvario.catalog.server.filters.AddressIntrospectionFilter.ATTR_REMOTE_HOST;

@Priority(4)
public class AuthenticationFilter
        implements ContainerRequestFilter
{
    private final Authorizer authorizer;
    private final PrincipalService principalService;
    private final JwtTokenManager tokenManager;
    private final OpenIDConnectService openIDConnectService;
    private final CatalogEventListenerManager eventListenerManager;

    @Inject
    public AuthenticationFilter(
            Authorizer authorizer,
            PrincipalService principalService,
            JwtTokenManager tokenManager,
            OpenIDConnectService openIDConnectService,
            CatalogEventListenerManager eventListenerManager)
    {
        this.authorizer = requireNonNull(authorizer, "authorizer");
        this.principalService = requireNonNull(principalService, "userService");
        this.tokenManager = requireNonNull(tokenManager, "tokenManager");
        this.openIDConnectService = requireNonNull(openIDConnectService, "openIDConnectService");
        this.eventListenerManager = requireNonNull(eventListenerManager, "eventListenerManager");
    }

    @Override
    public void filter(ContainerRequestContext requestContext)
    {
        // Read up front because it decides both which exception is thrown on failure and whether
        // the management-read check applies.
        ResourceType.Type resourceType = RequestClassifierFilter.getRequestType(requestContext);

        Optional<AuthenticationContext> context = Optional.empty();
        Optional<OpenIDConnectSession> session = openIDConnectService.sessionFromRequest(requestContext);
        if (session.isPresent()) {
            Optional<AuthenticatedPrincipal> principal =
                    principalService.authenticateExternalAccessToken(session.get().providerId(), session.get().accessToken());
            // A valid external token from the session authenticates directly. Otherwise a refresh
            // is attempted, and if that fails the code falls through to header-based
            // authentication.
            if (principal.isPresent()) {
                context = principal.map(AuthenticatedPrincipal::toContext);
            } else if (refreshOidcSession(requestContext, session.get())) {
                // The request was aborted with a redirect carrying the refreshed session cookies
                return;
            }
        }
        // Each later scheme runs only while no context exists yet, so a valid session wins over
        // any Authorization header.
        if (context.isEmpty()) {
            context = authenticateBearer(requestContext);
        }
        if (context.isEmpty()) {
            context = authenticateBasic(requestContext);
        }
        // Impersonation applies whichever scheme authenticated the caller.
        if (context.isPresent()) {
            context = impersonate(context.get(), requestContext);
        }
        if (context.isEmpty()) {
            fireAuthEvent(requestContext, Optional.empty(), false, Optional.of("Unauthorized"));
            // Iceberg REST requests get Iceberg's NotAuthorizedException, and every other request
            // type gets the catalog's own exception.
            if (resourceType == ResourceType.Type.ICEBERG) {
                throw new NotAuthorizedException("Unauthorized");
            }
            throw new CatalogAuthenticationException();
        }
        // Records the actor's name, which can differ from the subject after impersonation or with
        // a delegated token.
        fireAuthEvent(requestContext, Optional.of(context.get().actor().name()), true, Optional.empty());

        // Runs against the subject, and only after the success event has already fired.
        if (resourceType == ResourceType.Type.CATALOG_MANAGEMENT_READ) {
            authorizer.authorizeManagementRead(context.get().subject());
        }

        // Reached only if authorizeManagementRead returns normally, so the context is attached
        // only to requests that passed every step.
        CatalogUtils.setAuthenticationContext(requestContext, context.get());
    }

    /**
     * Returns empty when there is no bearer token or when no token form validates it.
     */
    private Optional<AuthenticationContext> authenticateBearer(ContainerRequestContext requestContext)
    {
        Optional<String> token = CatalogUtils.extractBearer(requestContext.getHeaderString(AUTHORIZATION));
        if (token.isEmpty()) {
            return Optional.empty();
        }
        // A "U-" token is tried as a catalog access token first. If that lookup finds nothing, the
        // token still goes on to the JWT and external checks, so "U-x" with no match reaches
        // unwrapCredentials.
        if (token.get().startsWith("U-")) {
            Optional<AuthenticatedPrincipal> user = principalService.authenticateAccessToken(token.get());
            if (user.isPresent()) {
                return user.map(AuthenticatedPrincipal::toContext);
            }
        }
        // Once a token unwraps as a JWT, the result is final. The external-token lookup below is
        // never reached for it, even when the subject fails to authenticate.
        Optional<JwtCredentials> subjectCredentials = tokenManager.unwrapCredentials(token.get());
        if (subjectCredentials.isPresent()) {
            Optional<AuthenticatedPrincipal> subjectPrincipal = principalService.authenticateTemporaryTokenPrincipal(subjectCredentials.get().subject());
            if (subjectPrincipal.isEmpty()) {
                return Optional.empty();
            }
            // Equal subject and actor mean a token for a single principal. Otherwise the context
            // pairs the authenticated actor with the subject.
            if (subjectCredentials.get().subject().equals(subjectCredentials.get().actor())) {
                return subjectPrincipal.map(AuthenticatedPrincipal::toContext);
            }
            Optional<AuthenticatedPrincipal> actorPrincipal = principalService.authenticate(subjectCredentials.get().actor());
            // If the actor cannot be authenticated, the whole token is rejected even though the
            // subject was valid.
            return actorPrincipal.map(actor -> new AuthenticationContext(actor, subjectPrincipal.get()));
        }
        Optional<AuthenticatedPrincipal> user = principalService.authenticateExternalAccessToken(token.get());
        if (user.isPresent()) {
            return user.map(AuthenticatedPrincipal::toContext);
        }
        return Optional.empty();
    }

    /**
     * Gives empty when the header is absent or is not Basic. Otherwise the result is whatever the
     * password check returns.
     */
    private Optional<AuthenticationContext> authenticateBasic(ContainerRequestContext requestContext)
    {
        Optional<BasicAuthentication> auth = CatalogUtils.extractBasic(requestContext.getHeaderString(AUTHORIZATION));
        if (auth.isEmpty()) {
            return Optional.empty();
        }
        Optional<AuthenticatedPrincipal> principal = principalService.authenticate(auth.get().principal(), auth.get().password());
        return principal.map(AuthenticatedPrincipal::toContext);
    }

    private void fireAuthEvent(
            ContainerRequestContext requestContext,
            Optional<String> username,
            boolean success,
            Optional<String> error)
    {
        // Values that are missing, such as no User-Agent header or unset address properties, come
        // through as null and are passed on unchanged.
        String userAgent = requestContext.getHeaders().getFirst(USER_AGENT);
        eventListenerManager.authenticationEvent(new CatalogAuthenticationEvent(
                Instant.now(),
                username,
                (String) requestContext.getProperty(ATTR_REMOTE_ADDRESS),
                (String) requestContext.getProperty(ATTR_REMOTE_HOST),
                userAgent,
                success,
                error));
    }

    /**
     * Always returns a present value. Without the header, the context passes through unchanged.
     */
    private Optional<AuthenticationContext> impersonate(
            AuthenticationContext context,
            ContainerRequestContext requestContext)
    {
        String subject = requestContext.getHeaderString("X-ValvaRio-Subject");
        if (subject == null) {
            return Optional.of(context);
        }
        return Optional.of(principalService.impersonate(context, subject));
    }

    /**
     * True means the request has been aborted, so the caller must stop. False sends the caller on
     * to header-based authentication.
     */
    private boolean refreshOidcSession(ContainerRequestContext requestContext, OpenIDConnectSession session)
    {
        if (session.refreshToken().isPresent()) {
            Optional<OpenIDConnectSession> newSession = openIDConnectService.refreshOpenIDConnectTokens(session);
            if (newSession.isPresent()) {
                // temporaryRedirect answers 307 to the same full external URI, so the client
                // repeats the same request with the refreshed tokens.
                Response.ResponseBuilder responseBuilder = Response.temporaryRedirect(ExternalUriInfo.from(requestContext).fullRequestUri());
                OpenIDConnectCookies.attachSessionCookies(newSession.get(), responseBuilder);
                requestContext.abortWith(responseBuilder.build());
                return true;
            }
        }
        return false;
    }
}
