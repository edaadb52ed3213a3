/*
 * Authenticates each incoming request and stores the resulting authentication context on it,
 * rejecting the request when no credential works. Sources are tried in a fixed order: an OpenID
 * Connect session carried by the request, then a bearer token, then basic credentials from the
 * same Authorization header. Once a context is found, an optional subject header can switch it to
 * an impersonated principal. Requests classified as management reads also get an authorization
 * check before the context is saved. An expired session with a refresh token may instead end the
 * request with a redirect that carries fresh session cookies.
 */
package ru.valvario.catalog.server.filters;

import com.google.inject.Inject;

import jakarta.annotation.Priority;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.ResponseBuilder;

import java.util.Objects;
import java.util.Optional;

import org.apache.iceberg.exceptions.NotAuthorizedException;

import ru.valvario.catalog.CatalogUtils;
import ru.valvario.catalog.core.principal.AuthenticatedPrincipal;
import ru.valvario.catalog.core.principal.AuthenticationContext;
import ru.valvario.catalog.core.principal.JwtCredentials;
import ru.valvario.catalog.core.principal.JwtTokenManager;
import ru.valvario.catalog.core.principal.PrincipalService;
import ru.valvario.catalog.core.security.authorization.Authorizer;
import ru.valvario.catalog.server.ExternalUriInfo;
import ru.valvario.catalog.server.oidc.OpenIDConnectService;
import ru.valvario.catalog.server.oidc.OpenIDConnectSession;
import ru.valvario.catalog.server.security.BasicAuthentication;
import ru.valvario.catalog.server.security.ResourceType.Type;
import ru.valvario.catalog.spi.exception.CatalogAuthenticationException;

import static jakarta.ws.rs.core.HttpHeaders.AUTHORIZATION;
import static ru.valvario.catalog.server.filters.RequestClassifierFilter.getRequestType;
import static ru.valvario.catalog.server.oidc.OpenIDConnectCookies.attachSessionCookies;
import static ru.valvario.catalog.server.security.ResourceType.Type.CATALOG_MANAGEMENT_READ;
import static ru.valvario.catalog.server.security.ResourceType.Type.ICEBERG;

@Priority(4) // after RequestClassifierFilter
public class AuthenticationFilter
        implements ContainerRequestFilter {
    private final Authorizer authorizer;
    private final PrincipalService principalService;
    private final JwtTokenManager tokenManager;
    private final OpenIDConnectService openIDConnectService;

    /**
     * Every dependency is required, and a null argument fails at construction with a
     * NullPointerException carrying the given label.
     */
    @Inject
    public AuthenticationFilter(
            Authorizer authorizer,
            PrincipalService principalService,
            JwtTokenManager tokenManager,
            OpenIDConnectService openIDConnectService) {
        this.authorizer = Objects.requireNonNull(authorizer, "authorizer");
        this.principalService = Objects.requireNonNull(principalService, "userService");
        this.tokenManager = Objects.requireNonNull(tokenManager, "tokenManager");
        this.openIDConnectService = Objects.requireNonNull(openIDConnectService, "openIDConnectService");
    }

    @Override
    public void filter(ContainerRequestContext requestContext) {
        // The classification drives two later choices: which exception a failed login throws, and
        // whether the management-read check runs.
        Type resourceType = getRequestType(requestContext);
        Optional<AuthenticationContext> context = Optional.empty();

        Optional<OpenIDConnectSession> session = openIDConnectService.sessionFromRequest(requestContext);
        if (session.isPresent()) {
            // The session's access token is checked as an external token, the same way a bearer
            // token is checked as a last resort.
            Optional<AuthenticatedPrincipal> principal = principalService.authenticateExternalAccessToken(session.get().accessToken());

            if (principal.isPresent()) {
                context = principal.map(AuthenticatedPrincipal::toContext);
            } else if (refreshOidcSession(requestContext, session.get())) {
                return;
            }
        }

        // Each later scheme runs only while no context exists, so a valid session wins over the
        // Authorization header, and bearer wins over basic.
        if (context.isEmpty()) {
            context = authenticateBearer(requestContext);
        }

        if (context.isEmpty()) {
            context = authenticateBasic(requestContext);
        }

        // Impersonation applies to whichever scheme succeeded, and the result stays present, so
        // the failure check below only catches the cases where no scheme authenticated.
        if (context.isPresent()) {
            context = impersonate(context.get(), requestContext);
        }

        if (context.isEmpty()) {
            // Iceberg REST calls and all other calls fail with different exception types, so each
            // client gets the error shape it expects.
            if (resourceType == ICEBERG) {
                // use Iceberg unauthorized exception directly to generate correct response for REST client
                throw new NotAuthorizedException("Unauthorized");
            }
            throw new CatalogAuthenticationException();
        }

        if (resourceType == CATALOG_MANAGEMENT_READ) {
            authorizer.authorizeManagementRead(context.get().subject());
        }

        // Only reached with a present context, so later request handling can rely on it being set.
        CatalogUtils.setAuthenticationContext(requestContext, context.get());
    }

    /**
     * Tries three bearer formats in turn: a catalog access token marked by the "U-" prefix, then a
     * temporary JWT, then an external access token. For example, "U-x" that the principal service
     * rejects still goes on to the JWT and external checks.
     */
    private Optional<AuthenticationContext> authenticateBearer(ContainerRequestContext requestContext) {
        Optional<String> token = CatalogUtils.extractBearer(requestContext.getHeaderString(AUTHORIZATION));
        if (token.isEmpty()) {
            return Optional.empty();
        }

        if (token.get().startsWith("U-")) {
            Optional<AuthenticatedPrincipal> user = principalService.authenticateAccessToken(token.get());
            if (user.isPresent()) {
                return user.map(AuthenticatedPrincipal::toContext);
            }
        }

        // A token that unwraps yields a subject and an actor; one that does not unwrap goes on to
        // the external check.
        Optional<JwtCredentials> subjectCredentials = tokenManager.unwrapCredentials(token.get());

        if (subjectCredentials.isPresent()) {
            Optional<AuthenticatedPrincipal> subjectPrincipal = principalService.authenticateTemporaryTokenPrincipal(subjectCredentials.get().subject());
            // An unknown subject ends with no context here, without trying the token as an
            // external one.
            if (subjectPrincipal.isEmpty()) {
                return Optional.empty();
            }

            // Subject equal to actor means no delegation, so a plain context for the subject is
            // enough.
            if (subjectCredentials.get().subject().equals(subjectCredentials.get().actor())) {
                return subjectPrincipal.map(AuthenticatedPrincipal::toContext);
            }

            Optional<AuthenticatedPrincipal> actorPrincipal = principalService.authenticate(subjectCredentials.get().actor());
            // With delegation, the actor must authenticate by name too; if it fails, the whole
            // token yields no context.
            return actorPrincipal.map(actor -> new AuthenticationContext(actor, subjectPrincipal.get()));
        }

        Optional<AuthenticatedPrincipal> user = principalService.authenticateExternalAccessToken(token.get());
        if (user.isPresent()) {
            return user.map(AuthenticatedPrincipal::toContext);
        }

        return Optional.empty();
    }

    private Optional<AuthenticationContext> authenticateBasic(ContainerRequestContext requestContext) {
        // An Authorization header that is missing or not basic gives an empty result, which the
        // caller then treats as a failed login.
        Optional<BasicAuthentication> auth = CatalogUtils.extractBasic(requestContext.getHeaderString(AUTHORIZATION));
        if (auth.isEmpty()) {
            return Optional.empty();
        }

        return principalService
                .authenticate(auth.get().principal(), auth.get().password())
                .map(AuthenticatedPrincipal::toContext);
    }

    private Optional<AuthenticationContext> impersonate(AuthenticationContext context, ContainerRequestContext requestContext) {
        String subject = requestContext.getHeaderString("X-ValvaRio-Subject");
        if (subject == null) {
            return Optional.of(context);
        }

        // The principal service decides whether the caller may act as the named subject; this
        // method itself never returns empty.
        return Optional.of(principalService.impersonate(context, subject));
    }

    /**
     * Returns true only when it has aborted the request. It needs both a refresh token and a
     * successful refresh, and then sends a temporary redirect to the same external URI so the
     * client retries with the new session cookies.
     */
    private boolean refreshOidcSession(ContainerRequestContext requestContext, OpenIDConnectSession session) {
        // Attempt to refresh the tokens
        if (session.refreshToken().isPresent()) {
            Optional<OpenIDConnectSession> newSession = openIDConnectService.refreshOpenIDConnectTokens(session);

            if (newSession.isPresent()) {
                ResponseBuilder responseBuilder = Response.temporaryRedirect(ExternalUriInfo.from(requestContext).fullRequestUri());
                attachSessionCookies(newSession.get(), responseBuilder);
                requestContext.abortWith(responseBuilder.build());
                return true;
            }
        }
        return false;
    }
}
