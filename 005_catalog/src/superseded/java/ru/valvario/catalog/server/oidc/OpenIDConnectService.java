/*
 * Runs OpenID Connect authorization code logins for catalog principals and keeps the resulting
 * sessions in encrypted JWTs. Starting a flow finds the principal's security provider and requires
 * a custom provider with an OpenID Connect authenticator and no password authenticator. It returns
 * the authenticator's start request together with an encrypted state token that holds the flow id,
 * the provider id and the authenticator state. The caller must hand that token back to
 * finishOpenIDConnectCodeFlow, which checks it against the state parameter, exchanges the code and
 * seals the tokens into a session token. Later calls restore, refresh or log out that session
 * through the same provider lookup, and every token is sealed with one AES key held for the life
 * of the object.
 */
package ru.valvario.catalog.server.oidc;

import com.google.common.base.Strings;
import com.google.common.hash.Hashing;
import com.google.inject.Inject;

import io.airlift.log.Logger;
import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.impl.DefaultJwtBuilder;
import io.jsonwebtoken.security.SecretKeyBuilder;

import jakarta.ws.rs.container.ContainerRequestContext;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import ru.valvario.catalog.CatalogObjectNameValidation;
import ru.valvario.catalog.config.CatalogConfig;
import ru.valvario.catalog.core.principal.PrincipalService;
import ru.valvario.catalog.core.security.provider.SecurityProviderService;
import ru.valvario.catalog.server.ExternalUriInfo;
import ru.valvario.catalog.spi.exception.CatalogBadRequestException;
import ru.valvario.catalog.spi.exception.CatalogInternalServerErrorException;
import ru.valvario.catalog.spi.security.CatalogOpenIDConnectAuthenticator;
import ru.valvario.catalog.spi.security.CatalogSecurityProvider;
import ru.valvario.catalog.spi.security.OpenIDConnectException;
import ru.valvario.catalog.spi.security.OpenIDConnectStartCodeFlowRequest;
import ru.valvario.catalog.spi.security.OpenIDConnectTokens;

public class OpenIDConnectService
{
    public static final Logger log = Logger.get(OpenIDConnectService.class);

    /**
     * Claim names for the flow state token, written by encryptCodeFlowState and read back by
     * decryptCodeFlowState.
     */
    private static final String STATE_CLAIM_PROVIDER_ID = "provider-id";
    private static final String STATE_CLAIM_FLOW_ID = "flow-id";
    private static final String STATE_CLAIM_AUTHENTICATOR_STATE = "authenticator-state";

    /**
     * Claim names for the session token. The provider id claim has the same name as in the state
     * token, but each reader also requires claims that only its own kind has, so a state token
     * fails as a session and a session fails as a state.
     */
    private static final String SESSION_CLAIM_PROVIDER_ID = "provider-id";
    private static final String SESSION_CLAIM_ACCESS_TOKEN = "access-token";
    private static final String SESSION_CLAIM_ID_TOKEN = "id-token";
    private static final String SESSION_CLAIM_REFRESH_TOKEN = "refresh-token";

    private final PrincipalService principalService;
    private final SecurityProviderService securityProviderService;
    /**
     * Single key used to encrypt and decrypt both state tokens and session tokens; tokens decrypt
     * only under the key that sealed them.
     */
    private final SecretKey secretKey;

    @Inject
    public OpenIDConnectService(PrincipalService principalService, SecurityProviderService securityProviderService, CatalogConfig config)
    {
        this.principalService = principalService;
        this.securityProviderService = securityProviderService;
        this.secretKey = getOrGenerateEncryptionKey(config);
    }

    /**
     * Returns empty when the principal has no provider, or the provider is local, not found, has a
     * password authenticator or has no OpenID Connect authenticator. It throws a bad request only
     * when an OpenID Connect authenticator exists but the request is not secure.
     */
    public Optional<OpenIDConnectStartCodeFlowRequestEx> startOpenIDConnectCodeFlow(String principalName, ContainerRequestContext requestContext)
    {
        Optional<UUID> securityProviderId = principalService.principalSecurityProvider(principalName);
        if (securityProviderId.isEmpty()) {
            log.debug("OIDC flow start error, no security provider for principal: %s", principalName);
            return Optional.empty();
        }

        return securityProviderService.execute(securityProviderId.get(),
                (securityProvider, isCustomProvider) -> {
                    if (!isCustomProvider) {
                        log.debug("OIDC flow start error, principal identified by local provider: %s", principalName);
                        return Optional.empty();
                    }

                    if (securityProvider.isEmpty()) {
                        log.debug("OIDC flow start error, no security provider found: %s", securityProviderId.get());
                        return Optional.empty();
                    }

                    // A provider that has a password authenticator is refused even if it also
                    // offers OpenID Connect.
                    if (securityProvider.get().passwordAuthenticator() != null) {
                        log.debug("OIDC flow start error, security provider has password authenticator: %s", securityProviderId.get());
                        return Optional.empty();
                    }

                    CatalogOpenIDConnectAuthenticator openIDConnectAuthenticator = securityProvider.get().openIDConnectAuthenticator();
                    if (openIDConnectAuthenticator != null) {
                        if (!requestContext.getSecurityContext().isSecure()) {
                            throw new CatalogBadRequestException("OpenID Connect flow requires SSL");
                        }

                        // The authenticator gets the normalized principal name, while the log
                        // messages above use the name as passed in.
                        return Optional.of(startCodeFlow(CatalogObjectNameValidation.VALIDATION_PRINCIPAL.normalizeObjectName(principalName), securityProviderId.get(), openIDConnectAuthenticator, requestContext));
                    }
                    else {
                        log.debug("OIDC flow start error, security provider does not support OpenID Connect: %s", securityProviderId.get());
                        return Optional.empty();
                    }
                });
    }

    private OpenIDConnectStartCodeFlowRequestEx startCodeFlow(String principalName, UUID securityProviderId, CatalogOpenIDConnectAuthenticator authenticator, ContainerRequestContext requestContext)
    {
        try {
            // A new random flow id for each call goes both to the provider as the state parameter
            // and into the encrypted state; finish requires the two to match.
            UUID flowId = UUID.randomUUID();

            // The callback URI is built from this request's external base; finish rebuilds it from
            // the callback request, so both agree only when the two requests share that base.
            OpenIDConnectStartCodeFlowRequest startCodeFlowRequest = authenticator.startAuthorizationCodeFlow(principalName, encodeStateParameter(flowId), callbackUri(requestContext));

            log.debug("OIDC flow started for principal %s, flowId: %s, valid until: %s", principalName, flowId, startCodeFlowRequest.validUntil().toString());

            // The encrypted state expires at the same instant as the start request.
            return new OpenIDConnectStartCodeFlowRequestEx(startCodeFlowRequest, encryptCodeFlowState(startCodeFlowRequest, securityProviderId, flowId));
        }
        catch (OpenIDConnectException e) {
            log.error(e, "OIDC flow start error");
            // Authenticator failures are logged and returned as an internal server error that
            // includes the authenticator's message.
            throw new CatalogInternalServerErrorException("Failed to start authorization flow: " + e.getMessage());
        }
    }

    /**
     * Unlike the start method, every failure here throws OpenIDConnectException rather than
     * returning empty.
     */
    public OpenIDConnectSession finishOpenIDConnectCodeFlow(String code, String stateParameter, String encryptedFlowState, ContainerRequestContext requestContext)
    {
        // The state parameter is parsed before any decryption, so an empty or non-UUID value fails
        // first.
        UUID stateParameterFlowId = decodeStateParameter(stateParameter);

        // Decryption errors, including an expired state token, a missing claim or a malformed
        // UUID, all come back as OpenIDConnectException.
        CodeFlowState flowState = decryptCodeFlowState(encryptedFlowState);

        // Prevent typical CSRF attack
        if (!flowState.flowId.equals(stateParameterFlowId)) {
            log.debug("OIDC flow finish error: flow ID mismatch. ID from state parameter: %s, ID from state cookie: %s", stateParameterFlowId, flowState.flowId);
            throw new OpenIDConnectException("Invalid state: flow ID mismatch");
        }

        // The provider comes from the encrypted state rather than from the principal, so a
        // provider change after the start has no effect on this flow.
        return securityProviderService.execute(flowState.securityProviderId(),
                (securityProvider, isCustomProvider) -> {
                    if (!isCustomProvider) {
                        log.debug("OIDC flow finish error, local security provider: %s", flowState.securityProviderId);
                        throw new OpenIDConnectException("Invalid security provider");
                    }

                    if (securityProvider.isEmpty()) {
                        log.debug("OIDC flow finish error, no security provider found: %s", flowState.securityProviderId);
                        throw new OpenIDConnectException("No security provider found");
                    }

                    CatalogOpenIDConnectAuthenticator authenticator = securityProvider.get().openIDConnectAuthenticator();
                    if (authenticator == null) {
                        log.debug("OIDC flow finish error, security provider does not support OpenID Connect: %s", flowState.securityProviderId);
                        throw new OpenIDConnectException("Security provider does not support OpenID Connect");
                    }

                    try {
                        // The authenticator state saved at start is handed back so the
                        // authenticator can continue the flow it began.
                        OpenIDConnectTokens tokens = authenticator.finishAuthorizationCodeFlow(
                                code,
                                flowState.authenticatorState,
                                callbackUri(requestContext));

                        log.debug("OIDC flow finished, flowId: %s, session valid until: %s, with refresh token: %s, with id token: %s", flowState.flowId, tokens.validUntil(), tokens.refreshToken().isPresent(), tokens.idToken().isPresent());

                        return toOidcSession(flowState.securityProviderId, tokens);
                    }
                    catch (OpenIDConnectException e) {
                        log.debug(e, "OIDC flow finish error");
                        throw e;
                    }
                });
    }

    /**
     * Returns empty when there is no session cookie, when the request is not secure, or when the
     * cookie fails to decrypt or validate.
     */
    public Optional<OpenIDConnectSession> sessionFromRequest(ContainerRequestContext requestContext)
    {
        Optional<String> sessionToken = OpenIDConnectCookies.OIDC_SESSION_COOKIE.getValue(requestContext.getCookies());
        if (sessionToken.isEmpty()) {
            return Optional.empty();
        }

        // A session cookie received over a non-secure request is ignored even though it is
        // present.
        if (!requestContext.getSecurityContext().isSecure()) {
            log.debug("Ignore OIDC session cookie from unsecure request");
            return Optional.empty();
        }

        return unwrapOpenIDConnectSession(sessionToken.get());
    }

    /**
     * Any parse, decryption, expiry or missing-claim error is logged and gives empty, so a bad
     * cookie behaves the same as no cookie.
     */
    private Optional<OpenIDConnectSession> unwrapOpenIDConnectSession(String sessionToken)
    {
        try {
            Claims claims = Jwts.parser()
                    .decryptWith(secretKey)
                    .build()
                    .parseEncryptedClaims(sessionToken)
                    .getPayload();

            UUID securityProviderId = requiredUUIDClaim(claims, SESSION_CLAIM_PROVIDER_ID);
            String accessToken = requiredClaim(claims, SESSION_CLAIM_ACCESS_TOKEN);
            String idToken = requiredClaim(claims, SESSION_CLAIM_ID_TOKEN);
            String refreshToken = requiredClaim(claims, SESSION_CLAIM_REFRESH_TOKEN);

            // An empty id or refresh token claim turns back into an empty Optional, reversing
            // encryptSession. The original token is kept as the encrypted session, and the expiry
            // is left null because it is not read back from the claims.
            return Optional.of(new OpenIDConnectSession(
                    securityProviderId,
                    accessToken,
                    idToken.isEmpty() ? Optional.empty() : Optional.of(idToken),
                    refreshToken.isEmpty() ? Optional.empty() : Optional.of(refreshToken),
                    sessionToken,
                    null));
        }
        catch (Exception e) {
            log.debug(e, "Failed to decrypt OIDC session");
            return Optional.empty();
        }
    }

    /**
     * Returns a new session with a fresh encrypted token, or empty when the provider is local,
     * missing or has no OpenID Connect authenticator, or when the authenticator throws
     * OpenIDConnectException.
     */
    public Optional<OpenIDConnectSession> refreshOpenIDConnectTokens(OpenIDConnectSession oidcSession)
    {
        log.debug("Refresh tokens for OpenIDConnect session, security provider: %s", oidcSession.providerId());
        return securityProviderService.execute(oidcSession.providerId(),
                (securityProvider, isCustomProvider) -> {
                    if (!isCustomProvider) {
                        log.debug("Failed to refresh tokens, local security provider: %s", oidcSession.providerId());
                        return Optional.empty();
                    }

                    if (securityProvider.isEmpty()) {
                        log.debug("Failed to refresh tokens, no security provider found: %s", oidcSession.providerId());
                        return Optional.empty();
                    }

                    CatalogOpenIDConnectAuthenticator authenticator = securityProvider.get().openIDConnectAuthenticator();
                    if (authenticator == null) {
                        log.debug("Failed to refresh tokens, security provider does not support OpenID Connect: %s", oidcSession.providerId());
                        return Optional.empty();
                    }

                    try {
                        // The session must carry a refresh token: orElseThrow on an empty Optional
                        // throws NoSuchElementException, which the catch below does not handle.
                        OpenIDConnectTokens tokens = authenticator.refreshTokens(oidcSession.refreshToken().orElseThrow());

                        return Optional.of(toOidcSession(oidcSession.providerId(), tokens));
                    }
                    catch (OpenIDConnectException e) {
                        log.debug(e, "Failed to refresh tokens");
                        return Optional.empty();
                    }
                });
    }

    /**
     * Every failure, including a local, missing or non-OpenID Connect provider and an
     * authenticator exception, returns postLogoutRedirectUri unchanged instead of a provider
     * logout URI.
     */
    public URI logout(OpenIDConnectSession oidcSession, URI postLogoutRedirectUri)
    {
        log.debug("Getting logout URL for OpenIDConnect session, security provider: %s", oidcSession.providerId());
        return securityProviderService.execute(oidcSession.providerId(),
                (securityProvider, isCustomProvider) -> {
                    if (!isCustomProvider) {
                        log.debug("Failed to get logout URL, local security provider: %s", oidcSession.providerId());
                        return postLogoutRedirectUri;
                    }

                    if (securityProvider.isEmpty()) {
                        log.debug("Failed to get logout URL, no security provider found: %s", oidcSession.providerId());
                        return postLogoutRedirectUri;
                    }

                    CatalogOpenIDConnectAuthenticator authenticator = securityProvider.get().openIDConnectAuthenticator();
                    if (authenticator == null) {
                        log.debug("Failed to get logout URL, security provider does not support OpenID Connect: %s", oidcSession.providerId());
                        return postLogoutRedirectUri;
                    }

                    try {
                        return authenticator.logout(postLogoutRedirectUri, oidcSession.idToken());
                    }
                    catch (OpenIDConnectException e) {
                        log.debug(e, "Failed to get logout URL");
                        return postLogoutRedirectUri;
                    }
                });
    }

    /**
     * Builds the session from fresh tokens; the token expiry is both stored in the record and set
     * as the expiration of the sealed session token.
     */
    private OpenIDConnectSession toOidcSession(UUID securityProviderId, OpenIDConnectTokens tokens)
    {
        return new OpenIDConnectSession(securityProviderId,
                tokens.accessToken(),
                tokens.idToken(),
                tokens.refreshToken(),
                encryptSession(securityProviderId, tokens),
                tokens.validUntil());
    }

    /**
     * The state parameter is just the flow id as text. It is matched against the flow id inside
     * the encrypted state, which ties the callback to the browser that holds that state.
     */
    private String encodeStateParameter(UUID flowId)
    {
        return flowId.toString();
    }

    /**
     * Rejects a null or empty value, then parses it as a UUID; both failures become
     * OpenIDConnectException.
     */
    private UUID decodeStateParameter(String stateParameter)
    {
        if (Strings.isNullOrEmpty(stateParameter)) {
            log.debug("OIDC flow finish error, state parameter is empty");
            throw new OpenIDConnectException("State parameter is empty");
        }

        try {
            return UUID.fromString(stateParameter);
        }
        catch (IllegalArgumentException e) {
            log.debug("OIDC flow finish error, failed to parse state parameter: %s", stateParameter);
            throw new OpenIDConnectException("Failed to parse state parameter");
        }
    }

    /**
     * The authenticator state is stored as a single claim and comes back as a map in
     * decryptCodeFlowState.
     */
    private String encryptCodeFlowState(OpenIDConnectStartCodeFlowRequest startCodeFlowRequest, UUID securityProviderId, UUID flowId)
    {
        return encryptingJWTBuilder()
                .expiration(Date.from(startCodeFlowRequest.validUntil()))
                .claim(STATE_CLAIM_PROVIDER_ID, securityProviderId.toString())
                .claim(STATE_CLAIM_FLOW_ID, flowId.toString())
                .claim(STATE_CLAIM_AUTHENTICATOR_STATE, startCodeFlowRequest.authenticatorState())
                .compact();
    }

    /**
     * The claims cannot be empty here, so absent id and refresh tokens are stored as empty
     * strings; unwrapOpenIDConnectSession maps them back to empty Optionals.
     */
    private String encryptSession(UUID securityProviderId, OpenIDConnectTokens tokens)
    {
        return encryptingJWTBuilder()
                .expiration(Date.from(tokens.validUntil()))
                .claim(SESSION_CLAIM_PROVIDER_ID, securityProviderId.toString())
                .claim(SESSION_CLAIM_ACCESS_TOKEN, tokens.accessToken())
                .claim(SESSION_CLAIM_ID_TOKEN, tokens.idToken().orElse(""))
                .claim(SESSION_CLAIM_REFRESH_TOKEN, tokens.refreshToken().orElse(""))
                .compact();
    }

    /**
     * The unchecked warning comes from reading the authenticator state with the raw Map class.
     */
    @SuppressWarnings("unchecked")
    private CodeFlowState decryptCodeFlowState(String encryptedFlowState)
    {
        try {
            Claims claims = Jwts.parser()
                    .decryptWith(secretKey)
                    .build()
                    .parseEncryptedClaims(encryptedFlowState)
                    .getPayload();

            UUID flowId = requiredUUIDClaim(claims, STATE_CLAIM_FLOW_ID);
            UUID securityProviderId = requiredUUIDClaim(claims, STATE_CLAIM_PROVIDER_ID);
            // The map is returned as the JSON parser built it, and its values are not checked to
            // be strings.
            Map<String, String> authenticatorState = claims.get(STATE_CLAIM_AUTHENTICATOR_STATE, Map.class);
            if (authenticatorState == null) {
                throw new IllegalArgumentException("Authenticator state claim is missing");
            }

            return new CodeFlowState(flowId, securityProviderId, authenticatorState);
        }
        catch (Exception e) {
            log.debug(e, "OIDC flow finish error, failed to decrypt flow state");
            throw new OpenIDConnectException("Failed to decrypt flow state");
        }
    }

    /**
     * Throws IllegalArgumentException when the claim is absent; the decrypting callers catch it
     * and convert it in their own way.
     */
    private String requiredClaim(Claims claims, String claimName)
    {
        String value = claims.get(claimName, String.class);
        if (value == null) {
            throw new IllegalArgumentException("Claim is missing: " + claimName);
        }
        return value;
    }

    /**
     * A claim that is present but not a valid UUID makes UUID.fromString throw
     * IllegalArgumentException.
     */
    private UUID requiredUUIDClaim(Claims claims, String claimName)
    {
        return UUID.fromString(requiredClaim(claims, claimName));
    }

    /**
     * A256GCMKW wraps a random content key per token with secretKey, and A256GCM encrypts the
     * claims with that content key, so every token carries its own content key.
     */
    private JwtBuilder encryptingJWTBuilder()
    {
        return new DefaultJwtBuilder()
                .encryptWith(secretKey, Jwts.KEY.A256GCMKW, Jwts.ENC.A256GCM);
    }

    /**
     * Same callback path for start and finish, resolved against the request's external URI.
     */
    private URI callbackUri(ContainerRequestContext requestContext)
    {
        return ExternalUriInfo.from(requestContext).absolutePath("/external-oauth/callback");
    }

    /**
     * A configured key string of any length is hashed with SHA-256 into 32 bytes, the 256 bits
     * that A256GCMKW requires; for example a 3-byte string still yields a 32-byte key. Without
     * configuration a random key is generated, so tokens sealed by one service object cannot be
     * opened by another.
     */
    private static SecretKey getOrGenerateEncryptionKey(CatalogConfig config)
    {
        Optional<String> key = config.getOidcEncryptionKey();
        if (key.isPresent()) {
            // Hash the key to make sure it is of correct length
            byte[] secretBytes = key.get().getBytes(StandardCharsets.UTF_8);
            return new SecretKeySpec(Hashing.sha256().hashBytes(secretBytes).asBytes(), "AES");
        }

        return ((SecretKeyBuilder) Jwts.KEY.A256GCMKW.key()).build();
    }

    /**
     * Decrypted flow state that finishOpenIDConnectCodeFlow checks and uses.
     */
    private record CodeFlowState(UUID flowId, UUID securityProviderId, Map<String, String> authenticatorState) {}
}
