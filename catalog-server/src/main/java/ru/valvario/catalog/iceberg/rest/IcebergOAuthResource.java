/*
 * Issues catalog access tokens to Iceberg REST clients through one form-encoded POST endpoint,
 * answering with OAuth2-shaped token or error bodies. getToken first rejects any requested token
 * type, then dispatches on grant type. Client credentials are checked by the principal service as
 * a combined access token. Token exchange either reuses a temporary access token or, when an actor
 * token type is given, pairs an actor token with a subject read from a JWT. Both paths end in
 * createJwtTokenForSubject, which authenticates the principals, builds an authentication context
 * and asks the principal service for a temporary token; every failure becomes an error response
 * rather than an exception.
 */
package ru.valvario.catalog.iceberg.rest;

import static jakarta.ws.rs.core.MediaType.APPLICATION_FORM_URLENCODED;
import static jakarta.ws.rs.core.MediaType.APPLICATION_JSON;
import static java.lang.String.format;
import static ru.valvario.catalog.iceberg.oauth.OAuthErrorType.INVALID_REQUEST;
import static ru.valvario.catalog.iceberg.oauth.OAuthErrorType.INVALID_SCOPE;
import static ru.valvario.catalog.iceberg.oauth.OAuthErrorType.UNAUTHORIZED_CLIENT;
import static ru.valvario.catalog.iceberg.oauth.OAuthErrorType.UNSUPPORTED_GRANT_TYPE;
import static ru.valvario.catalog.server.security.ResourceSecurity.Type.PUBLIC;
import static ru.valvario.catalog.server.security.ResourceType.Type.ICEBERG;

import com.google.inject.Inject;

import io.airlift.log.Logger;
import io.jsonwebtoken.Jwe;
import io.jsonwebtoken.Jwt;
import io.jsonwebtoken.JwtParser;
import io.jsonwebtoken.impl.DefaultJwtParserBuilder;
import io.jsonwebtoken.jackson.io.JacksonDeserializer;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Request;
import jakarta.ws.rs.core.Response;

import java.util.Objects;
import java.util.Optional;

import org.apache.iceberg.rest.responses.OAuthTokenResponse;

import ru.valvario.catalog.core.principal.AuthenticatedPrincipal;
import ru.valvario.catalog.core.principal.AuthenticationContext;
import ru.valvario.catalog.core.principal.JwtCredentials;
import ru.valvario.catalog.core.principal.PrincipalService;
import ru.valvario.catalog.iceberg.oauth.OAuthError;
import ru.valvario.catalog.iceberg.oauth.OAuthErrorType;
import ru.valvario.catalog.server.security.ResourceSecurity;
import ru.valvario.catalog.server.security.ResourceType;
import ru.valvario.catalog.spi.exception.CatalogAuthenticationException;
import ru.valvario.catalog.spi.exception.CatalogAuthorizationException;
import ru.valvario.catalog.spi.exception.CatalogPrincipalDoesNotExistException;
import ru.valvario.catalog.spi.model.AccessTokenCreateTemporaryResponse;

/**
 * Iceberg REST API compatible OAuth2 resource
 */
@ResourceSecurity(PUBLIC)
@ResourceType(ICEBERG)
@Path("/catalog/iceberg/v1")
public class IcebergOAuthResource
{
    private static final Logger logger = Logger.get(IcebergOAuthResource.class);

    private static final String TOKEN_TYPE_BEARER = "bearer";
    /**
     * Client credentials flow
     */
    private static final String GRANT_TYPE_CLIENT_CREDENTIALS = "client_credentials";
    /**
     * Token exchange flow
     */
    private static final String GRANT_TYPE_TOKEN_EXCHANGE = "urn:ietf:params:oauth:grant-type:token-exchange";

    private final PrincipalService principalService;
    /**
     * Built once in the constructor and shared by all requests. It is configured for unsecured
     * JWTs with a Jackson deserializer and is used only to read the subject claim on the
     * impersonation path.
     */
    private final JwtParser icebergExchangeTokenJwtParser;

    @Inject
    public IcebergOAuthResource(PrincipalService principalService)
    {
        this.principalService = Objects.requireNonNull(principalService, "userService");
        this.icebergExchangeTokenJwtParser = new DefaultJwtParserBuilder()
                .unsecured()
                .json(new JacksonDeserializer())
                .build();
    }

    /**
     * @param grantType OAuth2 grant type
     * @param scope scope of the token (currently only "catalog" is supported)
     * @param clientId client ID (used with "client_credentials") grant type
     * @param clientSecret client secret (used with "client_credentials") grant type
     * @param requestedTokenType requested token type (must be empty)
     * @param subjectToken subject token (used with "token-exchange") grant type
     * @param subjectTokenType subject token type (used with "token-exchange") grant type
     * @param actorToken actor token (used with "token-exchange") grant type
     * @param actorTokenType actor token type (used with "token-exchange") grant type
     * @return OAuth2 token response or error response
     */
    @POST
    @Path("/oauth/tokens")
    @Consumes(APPLICATION_FORM_URLENCODED)
    @Produces(APPLICATION_JSON)
    public Response getToken(
            @Context Request request,
            @FormParam("grant_type") String grantType,
            @FormParam("scope") String scope,
            @FormParam("client_id") String clientId,
            @FormParam("client_secret") String clientSecret,
            @FormParam("requested_token_type") String requestedTokenType,
            @FormParam("subject_token") String subjectToken,
            @FormParam("subject_token_type") String subjectTokenType,
            @FormParam("actor_token") String actorToken,
            @FormParam("actor_token_type") String actorTokenType)
    {
        // Any value, even an empty string, is rejected here, before the grant type is looked at.
        if (requestedTokenType != null) {
            return errorResponse(INVALID_REQUEST,
                    format("Invalid requested token type \"%s\", expected empty", requestedTokenType));
        }
        Response response;
        // a missing grant type falls through to the unsupported grant type error
        switch (String.valueOf(grantType)) {
            case GRANT_TYPE_CLIENT_CREDENTIALS:
                response = processClientCredentials(scope, clientId, clientSecret);
                break;
            case GRANT_TYPE_TOKEN_EXCHANGE:
                response = processTokenExchange(scope, subjectToken, subjectTokenType, actorToken, actorTokenType);
                break;
            default:
                // For a missing grant type the message ends with the text null, because grantType
                // is concatenated as it is.
                response = errorResponse(UNSUPPORTED_GRANT_TYPE, "Unsupported grant type: " + grantType);
                break;
        }
        return response;
    }

    private Response processClientCredentials(String scope, String clientId, String clientSecret)
    {
        // Checks run in a fixed order, so a request with both an empty client id and a wrong scope
        // reports the client id. Unlike token exchange, scope is checked last on this path.
        if (clientId == null || clientId.isEmpty()) {
            return errorResponse(INVALID_REQUEST, "Client ID cannot be empty");
        }
        if (clientSecret == null || clientSecret.isEmpty()) {
            return errorResponse(INVALID_REQUEST, "Client secret cannot be empty");
        }
        if (!"catalog".equals(scope)) {
            return errorResponse(INVALID_SCOPE, format("Invalid scope \"%s\", expected \"%s\"", scope, "catalog"));
        }

        // The id and secret are joined with a colon and checked as one access token; for client id
        // a and secret b the principal service receives a:b.
        Optional<AuthenticatedPrincipal> maybePrincipal = principalService.authenticateAccessToken(clientId + ":" + clientSecret);
        if (maybePrincipal.isEmpty()) {
            return errorResponseUnauthorized();
        }
        // The authenticated principal's name becomes the subject of the issued token.
        return createJwtTokenForSubject(maybePrincipal.get().toContext(), maybePrincipal.get().name());
    }

    private Response processTokenExchange(String scope, String subjectToken, String subjectTokenType,
            String actorToken, String actorTokenType)
    {
        // On this path scope is checked first, before anything about the subject token.
        if (!"catalog".equals(scope)) {
            return errorResponse(INVALID_SCOPE, format("Invalid scope \"%s\", expected \"%s\"", scope, "catalog"));
        }
        if (subjectToken == null || subjectToken.trim().isEmpty()) {
            return errorResponse(INVALID_REQUEST, "Subject token cannot be empty");
        }

        // Both branches set these two values, and the actor credentials always come from a
        // temporary access token validated by the principal service.
        String subject;
        JwtCredentials actorJwtCredentials;
        // impersonation
        if (actorTokenType != null) {
            // check subject token type
            if (!"urn:ietf:params:oauth:token-type:jwt".equals(subjectTokenType)) {
                return errorResponse(INVALID_REQUEST, format(
                        "Invalid subject token type \"%s\", expected \"%s\"", subjectTokenType, "urn:ietf:params:oauth:token-type:jwt"));
            }
            // get subject from the subject token
            Optional<String> maybeSubject = unwrapIcebergTokenExchangeSubject(subjectToken);
            // The subject token is read before the actor token is examined, so an unreadable
            // subject token yields unauthorized even when the actor token type is also wrong.
            if (maybeSubject.isEmpty()) {
                return errorResponseUnauthorized();
            }
            subject = maybeSubject.get();

            // check actor token type
            if (!"urn:ietf:params:oauth:token-type:access_token".equals(actorTokenType)) {
                return errorResponse(INVALID_REQUEST, format(
                        "Invalid actor token type \"%s\", expected \"%s\"", actorTokenType, "urn:ietf:params:oauth:token-type:access_token"));
            }
            if (actorToken == null || actorToken.trim().isEmpty()) {
                return errorResponse(INVALID_REQUEST, "Actor token cannot be empty");
            }
            Optional<JwtCredentials> maybeActorJwtCredentials = principalService.getTemporaryAccessTokenCredentials(
                    actorToken);
            if (maybeActorJwtCredentials.isEmpty()) {
                return errorResponseUnauthorized();
            }
            actorJwtCredentials = maybeActorJwtCredentials.get();
        }
        // same as client credentials
        else {
            // check subject token type
            if (!"urn:ietf:params:oauth:token-type:access_token".equals(subjectTokenType)) {
                return errorResponse(INVALID_REQUEST, format(
                        "Invalid subject token type \"%s\", expected \"%s\"", subjectTokenType, "urn:ietf:params:oauth:token-type:access_token"));
            }
            // check subject token is valid and get its claims
            Optional<JwtCredentials> maybeSubjectJwtCredentials = principalService.getTemporaryAccessTokenCredentials(
                    subjectToken);
            if (maybeSubjectJwtCredentials.isEmpty()) {
                return errorResponseUnauthorized();
            }
            actorJwtCredentials = maybeSubjectJwtCredentials.get();
            // The requested subject is the credentials' own subject, so the actor-versus-subject
            // check in createJwtTokenForSubject never rejects this path.
            subject = actorJwtCredentials.subject();
        }

        return createJwtTokenForSubject(actorJwtCredentials, subject);
    }

    private Response createJwtTokenForSubject(JwtCredentials actorJwtCredentials, String subject)
    {
        // The actor named in the credentials is authenticated again first; if that fails, nothing
        // else is checked.
        Optional<AuthenticatedPrincipal> maybeCurrentActorPrincipal = principalService.authenticateTemporaryTokenPrincipal(
                actorJwtCredentials.actor());
        if (maybeCurrentActorPrincipal.isEmpty()) {
            return errorResponseUnauthorized();
        }
        // When the requested subject, the credential actor and the credential subject all match
        // ignoring case, the actor stands on both sides of the context and the token is issued
        // under the actor's spelling of the name.
        if (subject.equalsIgnoreCase(actorJwtCredentials.actor())
                && subject.equalsIgnoreCase(actorJwtCredentials.subject())) {
            return createJwtTokenForSubject(new AuthenticationContext(
                    maybeCurrentActorPrincipal.get(),
                    maybeCurrentActorPrincipal.get()),
                    actorJwtCredentials.actor());
        }
        // Otherwise the request passes only if the credentials were for the actor itself or their
        // subject matches the requested subject. For actor alice, credential subject bob and
        // requested subject carol, both comparisons differ and the result is unauthorized.
        if (!actorJwtCredentials.actor().equalsIgnoreCase(actorJwtCredentials.subject())
                && !actorJwtCredentials.subject().equalsIgnoreCase(subject)) {
            return errorResponseUnauthorized();
        }
        // The principal authenticated here is the credentials' subject, while the token below is
        // issued for the requested subject. With actor alice acting as alice and requested subject
        // bob, the context holds alice twice and the token names bob.
        Optional<AuthenticatedPrincipal> maybeCurrentSubjectPrincipal = principalService.authenticateTemporaryTokenPrincipal(
                actorJwtCredentials.subject());
        if (maybeCurrentSubjectPrincipal.isEmpty()) {
            return errorResponseUnauthorized();
        }
        return createJwtTokenForSubject(new AuthenticationContext(
                maybeCurrentActorPrincipal.get(),
                maybeCurrentSubjectPrincipal.get()),
                subject);
    }

    private Response createJwtTokenForSubject(AuthenticationContext actorContext, String subject)
    {
        try {
            // Whether the actor may obtain a token for this subject is decided by the principal
            // service; its missing-principal, authentication and authorization exceptions all
            // become unauthorized.
            AccessTokenCreateTemporaryResponse response = principalService.createTemporaryAccessToken(
                    actorContext,
                    subject);

            // The temporary token's TTL is reported as the expiration in seconds, and the issued
            // type as a bearer access token.
            OAuthTokenResponse tokenResponse = OAuthTokenResponse.builder()
                    .withToken(response.getAccessToken())
                    .withTokenType(TOKEN_TYPE_BEARER)
                    .withIssuedTokenType("urn:ietf:params:oauth:token-type:access_token")
                    .setExpirationInSeconds(response.getTtl())
                    .build();
            return Response.ok(tokenResponse)
                    .build();
        }
        catch (CatalogPrincipalDoesNotExistException | CatalogAuthenticationException
                | CatalogAuthorizationException e) {
            return errorResponseUnauthorized();
        }
        catch (Exception e) {
            // Any other exception becomes an invalid request whose message is the exception's own
            // message.
            return errorResponse(INVALID_REQUEST, e.getMessage());
        }
    }

    private static Response errorResponse(OAuthErrorType errorType, String message)
    {
        // The HTTP status comes from the error type, and the body carries the type together with
        // the message.
        return Response.status(errorType.getHttpCode())
                .entity(new OAuthError(errorType, message))
                .build();
    }

    private static Response errorResponseUnauthorized()
    {
        // All authentication failures share this one message, so the reply does not say which
        // check failed.
        return errorResponse(UNAUTHORIZED_CLIENT, "Authentication failed");
    }

    private Optional<String> unwrapIcebergTokenExchangeSubject(String subjectJwtToken)
    {
        Jwt<?, ?> jwt;
        try {
            // A parse failure is logged with its cause and turns into an empty result, which the
            // caller reports as unauthorized.
            jwt = icebergExchangeTokenJwtParser.parse(subjectJwtToken);
        }
        catch (Exception e) {
            logger.warn(e, "Failed to parse JWT token for Iceberg token exchange: " + e.getMessage());
            return Optional.empty();
        }
        try {
            // Claims are taken through the unsecured-claims visitor. Any exception there, and a
            // token without a subject claim, also give an empty result.
            String subject = jwt.accept(Jwe.UNSECURED_CLAIMS).getPayload().getSubject();
            return Optional.ofNullable(subject);
        }
        catch (Exception e) {
            logger.warn(e, "Failed to get subject from JWT token for Iceberg token exchange: " + e.getMessage());
            return Optional.empty();
        }
    }
}
