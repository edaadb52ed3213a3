/*
 * Exposes the Iceberg REST OAuth token endpoint and turns form posts into short-lived catalog
 * access tokens. getToken checks the request fields and routes by grant type. Client credentials
 * are checked as one "id:secret" string, and a token exchange resolves an existing temporary token
 * plus, optionally, a JWT that names the subject. Both paths end in createJwtTokenForSubject,
 * which authenticates the principals, builds an authentication context and asks PrincipalService
 * for the token. Every rejection is returned as an OAuthError body with that error type's HTTP
 * status, never thrown.
 */
package ru.valvario.catalog.iceberg.rest;

import com.google.inject.Inject;

import io.airlift.log.Logger;
import io.jsonwebtoken.Claims;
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
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Request;
import jakarta.ws.rs.core.Response;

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

import static java.lang.String.format;
import static java.util.Objects.requireNonNull;
import static ru.valvario.catalog.iceberg.oauth.OAuthErrorType.INVALID_REQUEST;
import static ru.valvario.catalog.iceberg.oauth.OAuthErrorType.INVALID_SCOPE;
import static ru.valvario.catalog.iceberg.oauth.OAuthErrorType.UNAUTHORIZED_CLIENT;
import static ru.valvario.catalog.iceberg.oauth.OAuthErrorType.UNSUPPORTED_GRANT_TYPE;

@ResourceSecurity(ResourceSecurity.Type.PUBLIC)
@ResourceType(ResourceType.Type.ICEBERG)
@Path("/catalog/iceberg/v1")
public class IcebergOAuthResource
{
    private static final Logger logger = Logger.get(IcebergOAuthResource.class);

    /**
     * Token type reported in every successful response.
     */
    private static final String TOKEN_TYPE_BEARER = "bearer";
    private static final String GRANT_TYPE_CLIENT_CREDENTIALS = "client_credentials";
    /**
     * The only two grant_type values getToken accepts; compared exactly and case-sensitively by
     * the switch.
     */
    private static final String GRANT_TYPE_TOKEN_EXCHANGE = "urn:ietf:params:oauth:grant-type:token-exchange";

    /**
     * The scope both grants require, compared exactly: null, "Catalog" or "catalog other" are all
     * rejected with invalid_scope.
     */
    private static final String OAUTH_SCOPE = "catalog";
    /**
     * The subject token type required when an actor token is sent; such a subject token is only
     * parsed for its sub claim.
     */
    private static final String OAUTH_TOKEN_TYPE_JWT = "urn:ietf:params:oauth:token-type:jwt";
    private static final String OAUTH_TOKEN_TYPE_ACCESS_TOKEN = "urn:ietf:params:oauth:token-type:access_token";

    private final PrincipalService principalService;
    /**
     * Used only by unwrapIcebergTokenExchangeSubject. It is built once with unsecured(), so it
     * parses JWTs that carry no signature.
     */
    private final JwtParser icebergExchangeTokenJwtParser;

    @Inject
    public IcebergOAuthResource(
            PrincipalService principalService)
    {
        this.principalService = requireNonNull(principalService, "userService");
        this.icebergExchangeTokenJwtParser = new DefaultJwtParserBuilder()
                .unsecured()
                .json(new JacksonDeserializer()).build();
    }

    @POST
    @Path("/oauth/tokens")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getToken(
            Request request,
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
        // Any requested_token_type is refused, even an empty string, because only an access token
        // is ever issued.
        if (requestedTokenType != null) {
            return errorResponse(INVALID_REQUEST, format("Invalid requested token type \"%s\", expected empty", requestedTokenType));
        }

        if (grantType == null) {
            return errorResponse(INVALID_REQUEST, "Grant type cannot be empty");
        }

        Response response;
        // An empty grant_type is not null, so it reaches the default branch and gets
        // unsupported_grant_type.
        switch (grantType) {
            case GRANT_TYPE_CLIENT_CREDENTIALS:
                response = processClientCredentials(scope, clientId, clientSecret);
                break;
            case GRANT_TYPE_TOKEN_EXCHANGE:
                response = processTokenExchange(scope, subjectToken, subjectTokenType, actorToken, actorTokenType);
                break;
            default:
                response = errorResponse(UNSUPPORTED_GRANT_TYPE, "Unsupported grant type: " + grantType);
                break;
        }

        return response;
    }

    private Response processClientCredentials(String scope, String clientId, String clientSecret)
    {
        // The id and secret are only checked for emptiness here; whitespace-only values pass on to
        // authentication.
        if (clientId == null || clientId.isEmpty()) {
            return errorResponse(INVALID_REQUEST, "Client ID cannot be empty");
        }

        if (clientSecret == null || clientSecret.isEmpty()) {
            return errorResponse(INVALID_REQUEST, "Client secret cannot be empty");
        }

        if (!OAUTH_SCOPE.equals(scope)) {
            return errorResponse(INVALID_SCOPE, format("Invalid scope \"%s\", expected \"%s\"", scope, OAUTH_SCOPE));
        }

        // Id and secret are joined into one token string, so id "app" and secret "s3" are
        // authenticated as "app:s3".
        Optional<AuthenticatedPrincipal> principal = principalService.authenticateAccessToken(clientId + ":" + clientSecret);
        if (principal.isEmpty()) {
            return errorResponseUnauthorized();
        }

        // The principal's own context acts for itself, so the issued token is for the principal's
        // name.
        return createJwtTokenForSubject(principal.get().toContext(), principal.get().name());
    }

    private Response processTokenExchange(
            String scope,
            String subjectToken,
            String subjectTokenType,
            String actorToken,
            String actorTokenType)
    {
        if (!OAUTH_SCOPE.equals(scope)) {
            return errorResponse(INVALID_SCOPE, format("Invalid scope \"%s\", expected \"%s\"", scope, OAUTH_SCOPE));
        }

        // Unlike the client secret, a subject token made only of spaces counts as empty.
        if (subjectToken == null || subjectToken.trim().isEmpty()) {
            return errorResponse(INVALID_REQUEST, "Subject token cannot be empty");
        }

        String subject;
        JwtCredentials actorJwtCredentials;

        // An actor_token_type switches the mode: the subject comes from the JWT subject token and
        // the rights from the actor's temporary token. Without it, the subject token is itself a
        // temporary access token that supplies both.
        if (actorTokenType != null) {
            if (!OAUTH_TOKEN_TYPE_JWT.equals(subjectTokenType)) {
                return errorResponse(INVALID_REQUEST, format("Invalid subject token type \"%s\", expected \"%s\"", subjectTokenType, OAUTH_TOKEN_TYPE_JWT));
            }

            // The subject type is checked and the JWT parsed before the actor fields are looked
            // at, so a bad subject token is reported even when the actor fields are wrong too.
            Optional<String> maybeSubject = unwrapIcebergTokenExchangeSubject(subjectToken);
            if (maybeSubject.isEmpty()) {
                return errorResponseUnauthorized();
            }

            subject = maybeSubject.get();

            if (!OAUTH_TOKEN_TYPE_ACCESS_TOKEN.equals(actorTokenType)) {
                return errorResponse(INVALID_REQUEST, format("Invalid actor token type \"%s\", expected \"%s\"", actorTokenType, OAUTH_TOKEN_TYPE_ACCESS_TOKEN));
            }

            if (actorToken == null || actorToken.trim().isEmpty()) {
                return errorResponse(INVALID_REQUEST, "Actor token cannot be empty");
            }

            Optional<JwtCredentials> maybeActorJwtCredentials = principalService.getTemporaryAccessTokenCredentials(actorToken);
            if (maybeActorJwtCredentials.isEmpty()) {
                return errorResponseUnauthorized();
            }

            actorJwtCredentials = maybeActorJwtCredentials.get();
        }
        else {
            if (!OAUTH_TOKEN_TYPE_ACCESS_TOKEN.equals(subjectTokenType)) {
                return errorResponse(INVALID_REQUEST, format("Invalid subject token type \"%s\", expected \"%s\"", subjectTokenType, OAUTH_TOKEN_TYPE_ACCESS_TOKEN));
            }

            // The actor token and actor token type are ignored on this path.
            Optional<JwtCredentials> maybeSubjectJwtCredentials = principalService.getTemporaryAccessTokenCredentials(subjectToken);
            if (maybeSubjectJwtCredentials.isEmpty()) {
                return errorResponseUnauthorized();
            }
            actorJwtCredentials = maybeSubjectJwtCredentials.get();
            // Taking the subject from the token's own credentials makes this path issue a token
            // for the same subject the existing token already carries.
            subject = actorJwtCredentials.subject();
        }

        return createJwtTokenForSubject(actorJwtCredentials, subject);
    }

    private Response createJwtTokenForSubject(JwtCredentials actorJwtCredentials, String subject)
    {
        // The actor named in the credentials must still authenticate; a removed or disabled actor
        // fails even with a valid temporary token.
        Optional<AuthenticatedPrincipal> currentActorPrincipal = principalService.authenticate(actorJwtCredentials.actor());
        if (currentActorPrincipal.isEmpty()) {
            return errorResponseUnauthorized();
        }

        if (subject.equalsIgnoreCase(actorJwtCredentials.actor()) && subject.equalsIgnoreCase(actorJwtCredentials.subject())) {
            // actor == subject
            return createJwtTokenForSubject(new AuthenticationContext(currentActorPrincipal.get(), currentActorPrincipal.get()), actorJwtCredentials.actor());
        }

        // The request passes when the credentials' actor equals their subject, or their subject
        // equals the requested one, both ignoring case. Actor svc with subject bob asking for bob
        // passes; svc with bob asking for carol is refused; alice with alice asking for bob
        // passes.
        if (!actorJwtCredentials.actor().equalsIgnoreCase(actorJwtCredentials.subject()) && !actorJwtCredentials.subject().equalsIgnoreCase(subject)) {
            return errorResponseUnauthorized();
        }

        // The context's subject is the principal named in the credentials, not the requested
        // subject; for alice/alice asking for bob the context is alice and alice while the token
        // is issued for bob.
        Optional<AuthenticatedPrincipal> currentSubjectPrincipal = principalService.authenticate(actorJwtCredentials.subject());
        if (currentSubjectPrincipal.isEmpty()) {
            return errorResponseUnauthorized();
        }

        return createJwtTokenForSubject(new AuthenticationContext(currentActorPrincipal.get(), currentSubjectPrincipal.get()), subject);
    }

    private Response createJwtTokenForSubject(AuthenticationContext actorContext, String subject)
    {
        try {
            // Principal-related failures from this call become unauthorized_client; any other
            // exception becomes invalid_request carrying its message, which may be null.
            AccessTokenCreateTemporaryResponse response = principalService.createTemporaryAccessToken(actorContext, subject);

            OAuthTokenResponse tokenResponse = OAuthTokenResponse.builder()
                    .withToken(response.getAccessToken())
                    .withTokenType(TOKEN_TYPE_BEARER)
                    .withIssuedTokenType(OAUTH_TOKEN_TYPE_ACCESS_TOKEN)
                    .setExpirationInSeconds(response.getTtl())
                    .build();
            return Response.ok(tokenResponse).build();
        }
        catch (CatalogPrincipalDoesNotExistException | CatalogAuthenticationException | CatalogAuthorizationException e) {
            return errorResponseUnauthorized();
        }
        catch (Exception e) {
            return errorResponse(INVALID_REQUEST, e.getMessage());
        }
    }

    private static Response errorResponse(OAuthErrorType errorType, String message)
    {
        // The HTTP status comes from the error type, so every error path of one type answers with
        // the same status.
        return Response.status(errorType.getHttpCode()).entity(new OAuthError(errorType, message)).build();
    }

    private static Response errorResponseUnauthorized()
    {
        // One fixed message for every authentication failure, whichever check failed.
        return errorResponse(UNAUTHORIZED_CLIENT, "Authentication failed");
    }

    private Optional<String> unwrapIcebergTokenExchangeSubject(String subjectJwtToken)
    {
        Jwt<?, ?> jwt;
        try {
            // Parse failures are logged and turned into an empty result, which the caller answers
            // with unauthorized_client.
            jwt = icebergExchangeTokenJwtParser.parse(subjectJwtToken);
        }
        catch (Exception e) {
            logger.warn(e, "Failed to parse JWT token for Iceberg token exchange: " + e.getMessage());
            return Optional.empty();
        }

        try {
            // The visitor throws unless the token is an unsecured JWT with a claims payload, so
            // signed, encrypted or plain-text tokens end in the catch below. A token without a sub
            // claim yields empty.
            String subject = ((Claims) jwt.accept(Jwe.UNSECURED_CLAIMS).getPayload()).getSubject();
            return Optional.ofNullable(subject);
        }
        catch (Exception e) {
            logger.warn(e, "Failed to get subject from JWT token for Iceberg token exchange: " + e.getMessage());
            return Optional.empty();
        }
    }
}
