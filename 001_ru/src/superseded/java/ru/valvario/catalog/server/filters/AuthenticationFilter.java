/*
 * Authenticates each request and attaches the resulting context to it. Bearer credentials are
 * tried first and Basic credentials second. A successful result may then be replaced by an
 * impersonated subject named in a request header. On failure it raises an Iceberg-style or a
 * catalog-style error, depending on the request type. Management-read requests also go through the
 * authorizer before the context is stored.
 */
package ru.valvario.catalog.server.filters;

import com.google.inject.Inject;

import jakarta.annotation.Priority;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;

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
import ru.valvario.catalog.server.security.BasicAuthentication;
import ru.valvario.catalog.server.security.ResourceType;
import ru.valvario.catalog.spi.exception.CatalogAuthenticationException;

@Priority(4)
public class AuthenticationFilter
        implements ContainerRequestFilter
{
    private final Authorizer authorizer;
    private final PrincipalService principalService;
    private final JwtTokenManager tokenManager;

    @Inject
    public AuthenticationFilter(Authorizer authorizer, PrincipalService principalService, JwtTokenManager tokenManager)
    {
        this.authorizer = Objects.requireNonNull(authorizer, "authorizer");
        this.principalService = Objects.requireNonNull(principalService, "userService");
        this.tokenManager = Objects.requireNonNull(tokenManager, "tokenManager");
    }

    @Override
    public void filter(ContainerRequestContext requestContext)
    {
        // The type comes from the property that RequestClassifierFilter sets, and an unset
        // property reads as OTHER. Priority 4 makes this filter run after that one, which has
        // priority 2, because lower JAX-RS priorities run first for request filters.
        ResourceType.Type resourceType = RequestClassifierFilter.getRequestType(requestContext);

        // Try to authenticate via access-token or JWT
        Optional<AuthenticationContext> context = authenticateBearer(requestContext);

        // Try to authenticate via Basic authentication
        if (context.isEmpty()) {
            // Basic is tried whenever the bearer step gave nothing, including when a bearer token
            // was present but rejected.
            context = authenticateBasic(requestContext);
        }

        // Try to impersonate the requested subject if required
        if (context.isPresent()) {
            // impersonate wraps its result in Optional.of, so this step never turns a present
            // context into an empty one.
            context = impersonate(context.get(), requestContext);
        }

        // Handle not-authenticated
        if (context.isEmpty()) {
            // Iceberg REST requests get Iceberg's exception type. Every other type, OTHER
            // included, gets the catalog's own authentication exception.
            if (resourceType == ResourceType.Type.ICEBERG) {
                throw new NotAuthorizedException("Unauthorized");
            }

            throw new CatalogAuthenticationException();
        }

        // Authorize management access if required
        if (resourceType == ResourceType.Type.CATALOG_MANAGEMENT_READ) {
            // Only CATALOG_MANAGEMENT_READ requests are authorized at this point, and the check is
            // made against the context's subject.
            authorizer.authorizeManagementRead(context.get().subject());
        }

        // The context is stored last, so it is attached only after authentication and any
        // management check have both passed.
        CatalogUtils.setAuthenticationContext(requestContext, context.get());
    }

    private Optional<AuthenticationContext> authenticateBearer(ContainerRequestContext requestContext)
    {
        // Produces empty when there is no bearer header, the token cannot be resolved, or a named
        // principal is unknown.
        Optional<String> token = CatalogUtils.extractBearer(requestContext.getHeaderString("Authorization"));

        if (token.isEmpty()) {
            return Optional.empty();
        }

        // Tokens with the "U-" prefix are tried as access tokens first. If that lookup finds
        // nobody, the same string still falls through to JWT unwrapping instead of being rejected.
        if (token.get().startsWith("U-")) {
            Optional<AuthenticatedPrincipal> user = principalService.authenticateAccessToken(token.get());
            if (user.isPresent()) {
                return user.map(AuthenticatedPrincipal::toContext);
            }
        }

        Optional<JwtCredentials> subjectCredentials = tokenManager.unwrapCredentials(token.get());
        if (subjectCredentials.isPresent()) {
            Optional<AuthenticatedPrincipal> subjectPrincipal = principalService.authenticate(subjectCredentials.get().subject());
            if (subjectPrincipal.isEmpty()) {
                return Optional.empty();
            }

            // When subject and actor are equal, the caller acts as itself and a single-principal
            // context is built.
            if (subjectCredentials.get().subject().equals(subjectCredentials.get().actor())) {
                return subjectPrincipal.map(AuthenticatedPrincipal::toContext);
            }

            Optional<AuthenticatedPrincipal> actorPrincipal = principalService.authenticate(subjectCredentials.get().actor());
            // Otherwise the actor acts on behalf of the subject. An unknown actor yields empty
            // even though the subject was found.
            return actorPrincipal.map(principal -> new AuthenticationContext(principal, subjectPrincipal.get()));
        }

        return Optional.empty();
    }

    private Optional<AuthenticationContext> authenticateBasic(ContainerRequestContext requestContext)
    {
        Optional<BasicAuthentication> auth = CatalogUtils.extractBasic(requestContext.getHeaderString("Authorization"));

        if (auth.isEmpty()) {
            return Optional.empty();
        }

        // A malformed header and wrong credentials both give empty, so filter() treats them the
        // same as sending no credentials.
        return principalService
                .authenticate(auth.get().principal(), auth.get().password())
                .map(AuthenticatedPrincipal::toContext);
    }

    private Optional<AuthenticationContext> impersonate(AuthenticationContext context, ContainerRequestContext requestContext)
    {
        // Without this header the context passes through unchanged. With it, principalService
        // builds the impersonated context from the current one.
        String subject = requestContext.getHeaderString("X-ValvaRio-Subject");
        if (subject == null) {
            return Optional.of(context);
        }

        return Optional.of(principalService.impersonate(context, subject));
    }
}
