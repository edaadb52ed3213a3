/*
 * Runs the server side of the OpenID Connect authorization code flow and the encrypted browser
 * session that results from it. Starting a flow picks a security provider for the principal and
 * asks its authenticator for a start request. It also seals the flow ID, provider ID and
 * authenticator state into an encrypted JWT. Finishing the flow checks the returned state
 * parameter against that sealed blob, then exchanges the code for tokens. The tokens are packed
 * into another encrypted JWT that serves as the session token. Later requests unwrap that token,
 * and refresh and logout are sent to the same provider by its ID. Every token is encrypted and
 * decrypted with the single key held in this object.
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
import ru.valvario.catalog.spi.security.OpenIDConnectException;
import ru.valvario.catalog.spi.security.OpenIDConnectStartCodeFlowRequest;
import ru.valvario.catalog.spi.security.OpenIDConnectTokens;

public class OpenIDConnectService
{
    public static final Logger log = Logger.get(OpenIDConnectService.class);

    // OIDC code flow constants
    private static final String STATE_CLAIM_PROVIDER_ID = "provider-id";
    /**
     * Claim names inside the encrypted code-flow state. The flow ID claim must equal the plain
     * state parameter that comes back on the callback.
     */
    private static final String STATE_CLAIM_FLOW_ID = "flow-id";
    private static final String STATE_CLAIM_AUTHENTICATOR_STATE = "authenticator-state";

    // OIDC session encryption constants
    private static final String SESSION_CLAIM_PROVIDER_ID = "provider-id";
    /**
     * Claim names inside the encrypted session token. The ID token and refresh token claims are
     * always written, as an empty string when absent, because unwrapping requires every one of
     * them.
     */
    private static final String SESSION_CLAIM_ACCESS_TOKEN = "access-token";
    private static final String SESSION_CLAIM_ID_TOKEN = "id-token";
    private static final String SESSION_CLAIM_REFRESH_TOKEN = "refresh-token";

    private final PrincipalService principalService;
    private final SecurityProviderService securityProviderService;
    /**
     * Shared by the encrypting builder and both parsers. A blob can only be read back by an
     * instance holding the same key, so when the key is generated rather than configured, old
     * tokens stop decrypting once the instance is replaced.
     */
    private final SecretKey secretKey;
    /**
     * When set, a principal with no assigned provider that PrincipalService still reports as able
     * to authenticate may use the provider from getOnlyOidcProviderId.
     */
    private final boolean useOnlyProviderForUnknownUsers;

    @Inject
    public OpenIDConnectService(
            PrincipalService principalService,
            SecurityProviderService securityProviderService,
            CatalogConfig config)
    {
        this.principalService = principalService;
        this.securityProviderService = securityProviderService;
        this.secretKey = getOrGenerateEncryptionKey(config);
        this.useOnlyProviderForUnknownUsers = config.isOidcLoginUseOnlyProviderForUnknownUsers();
    }

    /**
     * An explicitly assigned provider always wins and the fallback is never consulted. An empty
     * result means no flow can start, for example an unknown principal while the flag is off.
     */
    public Optional<OpenIDConnectStartCodeFlowRequestEx> startOpenIDConnectCodeFlow(String principalName, ContainerRequestContext requestContext)
    {
        PrincipalService.PrincipalSecurityProviderDetails detail = principalService.principalSecurityProvider(principalName);
        if (detail.securityProviderId().isPresent()) {
            return startOpenIDConnectCodeFlowWithProvider(principalName, requestContext, detail.securityProviderId().get());
        }
        if (detail.canAuthenticate() && useOnlyProviderForUnknownUsers) {
            Optional<UUID> securityProviderId = securityProviderService.getOnlyOidcProviderId();
            if (securityProviderId.isPresent()) {
                log.debug("Use OIDC provider %s for unknown principal %s", securityProviderId.get(), principalName);
                return startOpenIDConnectCodeFlowWithProvider(principalName, requestContext, securityProviderId.get());
            }
        }
        log.debug("OIDC flow start error, no security provider for principal: %s", principalName);
        return Optional.empty();
    }

    /**
     * The checks run in this order: local (non-custom) provider, provider not found, provider with
     * a password authenticator, and finally the OIDC authenticator. Only the non-SSL case throws;
     * every other rejection yields an empty Optional so the caller can fall back.
     */
    private Optional<OpenIDConnectStartCodeFlowRequestEx> startOpenIDConnectCodeFlowWithProvider(String principalName, ContainerRequestContext requestContext, UUID securityProviderId)
    {
        return securityProviderService.execute(
                securityProviderId,
                (securityProvider, isCustomProvider) -> {
                    if (!isCustomProvider) {
                        log.debug("OIDC flow start error, principal identified by local provider: %s", principalName);
                        return Optional.empty();
                    }
                    if (securityProvider.isEmpty()) {
                        log.debug("OIDC flow start error, no security provider found: %s", securityProviderId);
                        return Optional.empty();
                    }
                    if (securityProvider.get().passwordAuthenticator() != null) {
                        log.debug("OIDC flow start error, security provider has password authenticator: %s", securityProviderId);
                        return Optional.empty();
                    }
                    CatalogOpenIDConnectAuthenticator openIDConnectAuthenticator = securityProvider.get().openIDConnectAuthenticator();
                    if (openIDConnectAuthenticator != null) {
                        if (!requestContext.getSecurityContext().isSecure()) {
                            throw new CatalogBadRequestException("OpenID Connect flow requires SSL");
                        }
                        // The principal name is normalized before it reaches the authenticator, so
                        // the identity provider sees the canonical form rather than the raw login
                        // input.
                        return Optional.of(startCodeFlow(
                                CatalogObjectNameValidation.VALIDATION_PRINCIPAL.normalizeObjectName(principalName),
                                securityProviderId,
                                openIDConnectAuthenticator,
                                requestContext));
                    }
                    log.debug("OIDC flow start error, security provider does not support OpenID Connect: %s", securityProviderId);
                    return Optional.empty();
                });
    }

    private OpenIDConnectStartCodeFlowRequestEx startCodeFlow(
            String principalName,
            UUID securityProviderId,
            CatalogOpenIDConnectAuthenticator authenticator,
            ContainerRequestContext requestContext)
    {
        try {
            // The fresh random flow ID is sent two ways: in the clear as the state parameter
            // round-tripped by the identity provider, and sealed inside the encrypted flow state.
            // The finish step requires the two to match.
            UUID flowId = UUID.randomUUID();
            OpenIDConnectStartCodeFlowRequest startCodeFlowRequest = authenticator.startAuthorizationCodeFlow(
                    principalName,
                    encodeStateParameter(flowId),
                    callbackUri(requestContext));
            log.debug("OIDC flow started for principal %s, flowId: %s, valid until: %s", principalName, flowId, startCodeFlowRequest.validUntil().toString());
            return new OpenIDConnectStartCodeFlowRequestEx(
                    startCodeFlowRequest,
                    encryptCodeFlowState(startCodeFlowRequest, securityProviderId, flowId));
        }
        catch (OpenIDConnectException e) {
            log.error(e, "OIDC flow start error");
            // Authenticator failures are turned into a server error that carries the original
            // message; the full exception goes only to the error log.
            throw new CatalogInternalServerErrorException("Failed to start authorization flow: " + e.getMessage());
        }
    }

    /**
     * Unlike the start step, every failure here throws instead of returning empty. The state
     * parameter is decoded first, then the sealed state is decrypted, then the flow IDs are
     * compared, and only after that is the provider contacted.
     */
    public OpenIDConnectSession finishOpenIDConnectCodeFlow(String code, String stateParameter, String encryptedFlowState, ContainerRequestContext requestContext)
    {
        UUID stateParameterFlowId = decodeStateParameter(stateParameter);
        CodeFlowState flowState = decryptCodeFlowState(encryptedFlowState);
        // A mismatch here means the callback's state does not belong to the flow whose encrypted
        // state accompanied the request.
        if (!flowState.flowId.equals(stateParameterFlowId)) {
            log.debug("OIDC flow finish error: flow ID mismatch. ID from state parameter: %s, ID from state cookie: %s", stateParameterFlowId, flowState.flowId);
            throw new OpenIDConnectException("Invalid state: flow ID mismatch");
        }

        return securityProviderService.execute(
                flowState.securityProviderId(),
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
                        // The callback URI is rebuilt from the current request and must equal the
                        // one given at start, since OIDC token exchange requires the same redirect
                        // URI.
                        OpenIDConnectTokens tokens = authenticator.finishAuthorizationCodeFlow(
                                code,
                                flowState.authenticatorState,
                                callbackUri(requestContext));
                        log.debug("OIDC flow finished, flowId: %s, session valid until: %s, with refresh token: %s, with id token: %s",
                                flowState.flowId,
                                tokens.validUntil(),
                                tokens.refreshToken().isPresent(),
                                tokens.idToken().isPresent());
                        return toOidcSession(flowState.securityProviderId, tokens);
                    }
                    catch (OpenIDConnectException e) {
                        log.debug(e, "OIDC flow finish error");
                        throw e;
                    }
                });
    }

    /**
     * Returns empty both when there is no session cookie and when the request is not over SSL, so
     * a session token is never read from a plain-HTTP request.
     */
    public Optional<OpenIDConnectSession> sessionFromRequest(ContainerRequestContext requestContext)
    {
        Optional<String> sessionToken = OpenIDConnectCookies.OIDC_SESSION_COOKIE.getValue(requestContext.getCookies());
        if (sessionToken.isEmpty()) {
            return Optional.empty();
        }
        if (!requestContext.getSecurityContext().isSecure()) {
            log.debug("Ignore OIDC session cookie from unsecure request");
            return Optional.empty();
        }
        return unwrapOpenIDConnectSession(sessionToken.get());
    }

    /**
     * Any failure is swallowed into an empty Optional: bad ciphertext, wrong key, a missing or
     * malformed claim, or an expiration that the JJWT parser rejects. Empty-string claims map back
     * to absent ID and refresh tokens.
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
     * Each failure becomes an empty Optional, and on success a new session token is encrypted from
     * the new tokens.
     */
    public Optional<OpenIDConnectSession> refreshOpenIDConnectTokens(OpenIDConnectSession oidcSession)
    {
        log.debug("Refresh tokens for OpenIDConnect session, security provider: %s", oidcSession.providerId());
        return securityProviderService.execute(
                oidcSession.providerId(),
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
                        // The session must carry a refresh token. If it is absent, orElseThrow
                        // raises NoSuchElementException, which the catch below does not handle.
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
     * Every failure path returns the given post-logout redirect unchanged, so the caller always
     * gets a usable URI.
     */
    public URI logout(OpenIDConnectSession oidcSession, URI postLogoutRedirectUri)
    {
        log.debug("Getting logout URL for OpenIDConnect session, security provider: %s", oidcSession.providerId());
        return securityProviderService.execute(
                oidcSession.providerId(),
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
     * Builds the session that the finish and refresh steps hand out. The encrypted session token
     * is made from the same tokens, and its expiration equals the tokens' validUntil.
     */
    private OpenIDConnectSession toOidcSession(UUID securityProviderId, OpenIDConnectTokens tokens)
    {
        return new OpenIDConnectSession(
                securityProviderId,
                tokens.accessToken(),
                tokens.idToken(),
                tokens.refreshToken(),
                encryptSession(securityProviderId, tokens),
                tokens.validUntil());
    }

    /**
     * The state parameter is just the flow ID as text, so decodeStateParameter only needs UUID
     * parsing to read it.
     */
    private String encodeStateParameter(UUID flowId)
    {
        return flowId.toString();
    }

    /**
     * A null, empty or non-UUID value is rejected with OpenIDConnectException before any
     * decryption is tried.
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
     * The expiration equals the authenticator's validUntil, so a callback that arrives after that
     * time fails to decrypt. The authenticator state is stored as a nested claim and read back as
     * a Map.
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
     * Absent ID and refresh tokens are written as "", which unwrapOpenIDConnectSession turns back
     * into empty Optionals.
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
     * Every failure, including expiry, a missing claim or a bad UUID, is rethrown as one generic
     * OpenIDConnectException. The real cause is logged only at debug level.
     */
    private CodeFlowState decryptCodeFlowState(String encryptedFlowState)
    {
        try {
            Claims claims = Jwts.parser().decryptWith(secretKey)
                    .build()
                    .parseEncryptedClaims(encryptedFlowState)
                    .getPayload();
            UUID flowId = requiredUUIDClaim(claims, STATE_CLAIM_FLOW_ID);
            UUID securityProviderId = requiredUUIDClaim(claims, STATE_CLAIM_PROVIDER_ID);
            @SuppressWarnings("unchecked")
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
     * A missing claim throws IllegalArgumentException. Both callers catch Exception broadly and
     * turn it into their own failure result.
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
     * UUID.fromString also throws IllegalArgumentException for malformed text, so a bad ID fails
     * the same way as a missing one.
     */
    private UUID requiredUUIDClaim(Claims claims, String claimName)
    {
        return UUID.fromString(requiredClaim(claims, claimName));
    }

    /**
     * A256GCMKW wraps a per-token content key with secretKey, and A256GCM encrypts the payload.
     * Both need secretKey to be a 256-bit AES key.
     */
    private JwtBuilder encryptingJWTBuilder()
    {
        return new DefaultJwtBuilder().encryptWith(secretKey, Jwts.KEY.A256GCMKW, Jwts.ENC.A256GCM);
    }

    private URI callbackUri(ContainerRequestContext requestContext)
    {
        // Derived from the request's external URI, so the start and finish requests must arrive
        // through the same external host and scheme to produce the same callback.
        return ExternalUriInfo.from(requestContext).absolutePath("/external-oauth/callback");
    }

    /**
     * A configured key string is hashed with SHA-256, which always gives 32 bytes, the 256 bits
     * that A256GCMKW requires, whatever the string's length. Without configuration a random key is
     * generated for this instance only.
     */
    private static SecretKey getOrGenerateEncryptionKey(CatalogConfig config)
    {
        Optional<String> key = config.getOidcEncryptionKey();
        if (key.isPresent()) {
            byte[] secretBytes = key.get().getBytes(StandardCharsets.UTF_8);
            return new SecretKeySpec(Hashing.sha256().hashBytes(secretBytes).asBytes(), "AES");
        }
        return Jwts.KEY.A256GCMKW.key().build();
    }

    /**
     * The decrypted contents of the code-flow state, used only inside finishOpenIDConnectCodeFlow.
     */
    private record CodeFlowState(UUID flowId, UUID securityProviderId, Map<String, String> authenticatorState)
    {
    }
}
