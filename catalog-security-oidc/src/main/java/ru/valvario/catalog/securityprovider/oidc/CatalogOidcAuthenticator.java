/*
 * Authenticates users against an OpenID Connect or plain OAuth 2 authorization server using the
 * Nimbus SDK. It verifies bearer access tokens into a principal with roles, runs the authorization
 * code flow (optionally with PKCE and a hashed nonce), refreshes tokens and builds logout
 * redirects. Provider metadata is fetched from the configured issuer on first need and cached. The
 * JWT processors built from its JWK set URI are created lazily after it, and both use
 * double-checked locking on volatile fields. startAuthorizationCodeFlow returns state values that
 * the caller must hand back to finishAuthorizationCodeFlow for the same flow, and every token
 * response then passes through tokensFromResponse for access token verification and session
 * expiry.
 */
package ru.valvario.catalog.securityprovider.oidc;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Ordering;
import com.google.common.hash.Hashing;
import com.google.inject.Inject;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.jwk.source.JWKSource;
import com.nimbusds.jose.jwk.source.JWKSourceBuilder;
import com.nimbusds.jose.proc.JWSKeySelector;
import com.nimbusds.jose.proc.JWSVerificationKeySelector;
import com.nimbusds.jose.proc.SecurityContext;
import com.nimbusds.jose.util.health.HealthStatus;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.proc.BadJWTException;
import com.nimbusds.jwt.proc.ConfigurableJWTProcessor;
import com.nimbusds.jwt.proc.DefaultJWTProcessor;
import com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.nimbusds.oauth2.sdk.AuthorizationCodeGrant;
import com.nimbusds.oauth2.sdk.AuthorizationRequest;
import com.nimbusds.oauth2.sdk.RefreshTokenGrant;
import com.nimbusds.oauth2.sdk.ResponseType;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.TokenRequest;
import com.nimbusds.oauth2.sdk.auth.ClientSecretBasic;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Identifier;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.id.State;
import com.nimbusds.oauth2.sdk.pkce.CodeVerifier;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.oauth2.sdk.token.RefreshToken;
import com.nimbusds.openid.connect.sdk.AuthenticationRequest;
import com.nimbusds.openid.connect.sdk.Nonce;
import com.nimbusds.openid.connect.sdk.OIDCTokenResponse;
import com.nimbusds.openid.connect.sdk.claims.AccessTokenHash;
import com.nimbusds.openid.connect.sdk.claims.IDTokenClaimsSet;
import com.nimbusds.openid.connect.sdk.op.OIDCProviderConfigurationRequest;
import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;
import com.nimbusds.openid.connect.sdk.token.OIDCTokens;
import com.nimbusds.openid.connect.sdk.validators.AccessTokenValidator;
import com.nimbusds.openid.connect.sdk.validators.IDTokenValidator;

import io.airlift.log.Logger;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import ru.valvario.catalog.spi.security.CatalogOpenIDConnectAuthenticator;
import ru.valvario.catalog.spi.security.OIDCPrincipal;
import ru.valvario.catalog.spi.security.OpenIDConnectException;
import ru.valvario.catalog.spi.security.OpenIDConnectStartCodeFlowRequest;
import ru.valvario.catalog.spi.security.OpenIDConnectTokens;

public class CatalogOidcAuthenticator
        implements CatalogOpenIDConnectAuthenticator
{
    private static final Logger log = Logger.get(CatalogOidcSecurityProvider.class);

    /**
     * Key in the authenticator state map that holds the PKCE code verifier value itself, not the
     * derived challenge; finishAuthorizationCodeFlow reads it back to prove possession.
     */
    private static final String STATE_KEY_CODE_CHALLENGE = "code_challenge";
    /**
     * Key for the raw nonce. Only its SHA-256 hex hash goes to the server, so the raw value must
     * survive in the state map to recompute that hash later.
     */
    private static final String STATE_KEY_NONCE = "nonce";
    /**
     * Name of the non-standard token response parameter that refreshTokenExpiration reads as the
     * refresh token lifetime in seconds.
     */
    private static final String REFRESH_EXPIRES_IN = "refresh_expires_in";

    private final CatalogOidcSecurityProviderConfig config;
    private final NimbusClient nimbusClient;
    private final ClientID clientId;
    private final ClientSecretBasic clientAuth;
    private final Scope requestScope;
    /**
     * True when the configured scopes include openid. It selects an OIDC authentication request
     * with a nonce and ID token validation, instead of a plain OAuth 2 authorization request.
     */
    private final boolean openIDConnectFlow;
    /**
     * Filled once by getProviderMetadata. It is volatile so that the unsynchronized read sees a
     * fully published object.
     */
    private volatile OIDCProviderMetadata providerMetadata;
    /**
     * Built once by tokenProcessors() after the metadata is available, and null until a token is
     * first verified.
     */
    private volatile TokenProcessors tokenProcessors;

    /**
     * Derives the client credentials and the scope set from config once. Scope parsing splits the
     * configured string into separate values, so openid must appear as its own value to enable the
     * OIDC flow.
     */
    @Inject
    CatalogOidcAuthenticator(
            CatalogOidcSecurityProviderConfig config,
            NimbusClient nimbusClient)
    {
        this.config = config;
        this.nimbusClient = nimbusClient;
        this.clientId = new ClientID(config.getClientId());
        // HTTP Basic client authentication used for both kinds of token endpoint request, the code
        // exchange and the refresh.
        this.clientAuth = new ClientSecretBasic(clientId, new Secret(config.getClientSecret()));
        this.requestScope = Scope.parse(config.getRequestScopes());
        this.openIDConnectFlow = requestScope.contains("openid");
    }

    /**
     * Keeps only the principal name and drops the roles that authenticatePrincipal extracts.
     */
    @Deprecated
    @Override
    public Optional<String> authenticateAccessToken(String accessToken)
    {
        return authenticatePrincipal(accessToken).map(OIDCPrincipal::name);
    }

    /**
     * Verifies the token signature and claims with the cached access token processor, then reads
     * the configured principal claim as a string. Any failure, such as a bad signature, a
     * non-string principal claim or unreachable metadata, is logged at debug level and returned as
     * an empty result rather than thrown.
     */
    @Override
    public Optional<OIDCPrincipal> authenticatePrincipal(String accessToken)
    {
        try {
            // The first call here may trigger the metadata fetch and the processor construction.
            // No security context is needed, so null is passed.
            JWTClaimsSet claimsSet = tokenProcessors().accessTokenProcessor.process(accessToken, null);
            String principalName = claimsSet.getStringClaim(this.config.getPrincipalClaim());
            // A verified token without the principal claim is treated as unauthenticated, not as
            // an error.
            if (principalName == null) {
                return Optional.empty();
            }
            return Optional.of(new OIDCPrincipal(principalName, extractRoles(claimsSet, this.config.getRolesClaimPaths())));
        }
        catch (Exception e) {
            log.debug(e, "Failed to authenticate token");
            return Optional.empty();
        }
    }

    @Override
    public boolean createUsers()
    {
        return this.config.isCreateUsers();
    }

    @Override
    public boolean useLocalRoleGrants()
    {
        return this.config.isUseLocalRoleGrants();
    }

    /**
     * Collects roles from every configured dotted claim path into one deduplicated set. A path may
     * point to a string, which gives one role, or a list, whose string elements each give a role.
     * Other types, non-string list elements and missing paths are skipped, with a debug log for
     * unsupported values. For example, paths [access.roles, group] with claims {access: {roles:
     * [a, b]}, group: a} give {a, b}.
     */
    @VisibleForTesting
    public static Set<String> extractRoles(JWTClaimsSet claimsSet, List<String> rolesClaimPaths)
    {
        // With no paths configured, an immutable empty set is returned without touching the
        // claims.
        if (rolesClaimPaths.isEmpty()) {
            return Set.of();
        }
        ImmutableSet.Builder<String> roles = ImmutableSet.builder();
        for (String claimPath : rolesClaimPaths) {
            Object claimValue = claimValueByPath(claimsSet, claimPath);
            if (claimValue instanceof String role) {
                roles.add(role);
            }
            else if (claimValue instanceof List<?> claimValues) {
                for (Object value : claimValues) {
                    if (value instanceof String role) {
                        roles.add(role);
                    }
                    else if (value != null) {
                        log.debug("Ignoring unsupported element of roles claim \"%s\": %s", claimPath, value);
                    }
                }
            }
            else if (claimValue != null) {
                log.debug("Ignoring unsupported value of roles claim \"%s\"", claimPath);
            }
        }
        return roles.build();
    }

    /**
     * Walks the claim map one dot-separated segment at a time and descends only through nested
     * maps. It returns null as soon as a segment is missing or the current value is not a map.
     * With path a.b, {a: {b: x}} yields x while {a: 5} yields null. A path that ends on a map
     * returns that map, which extractRoles then ignores.
     */
    private static Object claimValueByPath(JWTClaimsSet claimsSet, String claimPath)
    {
        Object value = claimsSet.getClaims();
        for (String claimName : Splitter.on('.').split(claimPath)) {
            if (value instanceof Map<?, ?> claims) {
                value = claims.get(claimName);
                if (value == null) {
                    return null;
                }
            }
            else {
                return null;
            }
        }
        return value;
    }

    /**
     * Builds the redirect URI to the provider's authorization endpoint. It returns that URI
     * together with the state the caller must keep until the callback and the deadline for
     * finishing the login. The given state string is forwarded unchanged, so the callback can be
     * matched to this flow.
     */
    @Override
    public OpenIDConnectStartCodeFlowRequest startAuthorizationCodeFlow(String username, String state, URI callbackUri)
    {
        OIDCProviderMetadata providerMetadata = getProviderMetadata();

        // Holds at most two entries: the code verifier and the nonce.
        Map<String, String> authenticatorState = HashMap.newHashMap(2);
        Optional<CodeVerifier> codeVerifier = Optional.empty();
        // When PKCE is configured, a fresh random verifier is stored in the state. The request
        // itself carries only the challenge derived from it with the configured method.
        if (this.config.getProofKeyForCodeExchangeMethod().isPresent()) {
            codeVerifier = Optional.of(new CodeVerifier());
            authenticatorState.put(STATE_KEY_CODE_CHALLENGE, codeVerifier.get().getValue());
        }

        // Deadline for completing the login: the configured auth flow timeout in seconds, counted
        // from now.
        Instant flowValidUntil = Instant.now().plusSeconds(config.getAuthFlowTimeout());

        if (openIDConnectFlow) {
            // A fresh random nonce per flow. The raw value stays in the state, and only its hash
            // is sent and later expected back in the ID token.
            String nonce = new Nonce().getValue();
            authenticatorState.put(STATE_KEY_NONCE, nonce);

            AuthenticationRequest.Builder requestBuilder = new AuthenticationRequest.Builder(
                    ResponseType.CODE,
                    requestScope,
                    this.clientId,
                    callbackUri)
                    .nonce(new Nonce(hashNonce(nonce)))
                    .loginHint(username)
                    .endpointURI(providerMetadata.getAuthorizationEndpointURI())
                    .codeChallenge(
                            codeVerifier.orElse(null),
                            this.config.getProofKeyForCodeExchangeMethod().orElse(null))
                    .state(new State(state));

            return new OpenIDConnectStartCodeFlowRequest(
                    requestBuilder.build().toURI(),
                    authenticatorState,
                    flowValidUntil);
        }

        // Plain OAuth 2 request: no nonce is generated, so the state map holds at most the code
        // verifier.
        AuthorizationRequest.Builder requestBuilder = new AuthorizationRequest.Builder(
                ResponseType.CODE,
                this.clientId)
                .redirectionURI(callbackUri)
                .endpointURI(providerMetadata.getAuthorizationEndpointURI())
                .codeChallenge(
                        codeVerifier.orElse(null),
                        this.config.getProofKeyForCodeExchangeMethod().orElse(null))
                .state(new State(state));

        // Scope is optional in plain OAuth 2, so an empty configured scope is left out of the
        // request.
        if (!requestScope.isEmpty()) {
            requestBuilder.scope(requestScope);
        }

        return new OpenIDConnectStartCodeFlowRequest(
                requestBuilder.build().toURI(),
                authenticatorState,
                flowValidUntil);
    }

    /**
     * Exchanges the authorization code for tokens at the token endpoint, using the state map
     * returned by startAuthorizationCodeFlow. The callback URI has to equal the one sent in the
     * authorization request, because the server compares the two.
     */
    @Override
    public OpenIDConnectTokens finishAuthorizationCodeFlow(
            String code,
            Map<String, String> authenticatorState,
            URI callbackUri)
    {
        OIDCProviderMetadata providerMetadata = getProviderMetadata();

        CodeVerifier codeVerifier = null;
        // With PKCE on, the stored verifier is mandatory, and a missing or empty value aborts
        // before any request is sent.
        if (this.config.getProofKeyForCodeExchangeMethod().isPresent()) {
            String codeChallenge = authenticatorState.get(STATE_KEY_CODE_CHALLENGE);
            if (Strings.isNullOrEmpty(codeChallenge)) {
                throw new OpenIDConnectException("Authentication response could not be verified: code challenge is empty");
            }
            codeVerifier = new CodeVerifier(codeChallenge);
        }

        TokenRequest request = new TokenRequest.Builder(
                providerMetadata.getTokenEndpointURI(),
                clientAuth,
                new AuthorizationCodeGrant(
                        new AuthorizationCode(code),
                        callbackUri,
                        codeVerifier))
                .build();

        OIDCTokenResponse tokenResponse;
        try {
            // Any failure while sending the request or parsing the response is wrapped together
            // with its cause.
            tokenResponse = nimbusClient.execute(request, OIDCTokenResponse::parse);
        }
        catch (Exception e) {
            throw new OpenIDConnectException("Failed to finish authentication flow: token request failed", e);
        }

        // The nonce is checked only in OIDC mode. The stored raw nonce is hashed inside
        // validateIdToken so that it matches what was sent.
        if (openIDConnectFlow) {
            String nonce = authenticatorState.get(STATE_KEY_NONCE);
            if (Strings.isNullOrEmpty(nonce)) {
                throw new OpenIDConnectException("Authentication response could not be verified: nonce is missing");
            }

            validateIdToken(tokenResponse.getOIDCTokens(), Optional.of(nonce));
        }

        // A fresh login has no earlier refresh token to fall back on.
        return tokensFromResponse(tokenResponse, Optional.empty());
    }

    /**
     * Uses the Nimbus validator to check the ID token's signature, issuer, audience and time
     * claims, and the hashed nonce when one is given. If the ID token carries an at_hash claim,
     * that claim must then match the access token under the ID token's signing algorithm. A null
     * expected nonce, as on refresh, skips the nonce comparison.
     */
    private void validateIdToken(OIDCTokens tokens, Optional<String> nonce)
    {
        try {
            IDTokenClaimsSet idToken = tokenProcessors().idTokenValidator()
                    .validate(tokens.getIDToken(), nonce.map(this::hashNonce).map(Nonce::new).orElse(null));

            AccessTokenHash accessTokenHash = idToken.getAccessTokenHash();
            // at_hash is optional in the code flow, so a token without it is accepted.
            if (accessTokenHash != null) {
                AccessTokenValidator.validate(
                        tokens.getAccessToken(),
                        ((JWSHeader) tokens.getIDToken().getHeader()).getAlgorithm(),
                        accessTokenHash);
            }
        }
        catch (BadJWTException e) {
            // Claim verification failures keep their reason in the exception message.
            throw new OpenIDConnectException("Failed to validate ID token: " + e.getMessage(), e);
        }
        catch (Exception e) {
            throw new OpenIDConnectException("Failed to validate ID token", e);
        }
    }

    /**
     * Turns a successful token response into session tokens. The access token is always verified
     * as a signed JWT, so an opaque access token fails here. When the response omits a refresh
     * token, the one used for the request is kept, so the session can refresh again.
     */
    private OpenIDConnectTokens tokensFromResponse(OIDCTokenResponse tokenResponse, Optional<String> currentRefreshToken)
    {
        if (!tokenResponse.indicatesSuccess()) {
            throw new OpenIDConnectException("Token request failed");
        }

        AccessToken accessToken = tokenResponse.getTokens().getAccessToken();
        RefreshToken refreshToken = tokenResponse.getTokens().getRefreshToken();
        if (refreshToken == null && currentRefreshToken.isPresent()) {
            refreshToken = new RefreshToken(currentRefreshToken.get());
        }

        JWTClaimsSet claimsSet;
        try {
            claimsSet = tokenProcessors().accessTokenProcessor.process(accessToken.getValue(), null);
        }
        catch (BadJWTException e) {
            throw new OpenIDConnectException("Failed to validate access token: " + e.getMessage(), e);
        }
        catch (Exception e) {
            throw new OpenIDConnectException("Failed to validate access token", e);
        }

        Optional<Instant> refreshTokenValidUntil = refreshTokenExpiration(tokenResponse);

        // The refresh token flag is read from the response itself, before the fallback above, so
        // the log shows whether the server issued a new one.
        log.debug(
                "CatalogOidcAuthenticator received tokens. Audience: %s. Scope: %s. With refresh token: %s. Claims set expiration: %s, access token expiration: %s, refresh token expiration: %s",
                claimsSet.getAudience(),
                accessToken.getScope(),
                tokenResponse.getTokens().getRefreshToken() != null,
                claimsSet.getExpirationTime() != null ? claimsSet.getExpirationTime().toInstant() : null,
                accessToken.getLifetime() > 0 ? Instant.now().plusSeconds(accessToken.getLifetime()) : null,
                refreshTokenValidUntil.orElse(null));
        // Computed even when a refresh token replaces it below, because it throws when the access
        // token has no expiration at all.
        Instant expiration = accessTokenExpiration(accessToken, claimsSet);
        Instant sessionValidUntil = Instant.now().plusSeconds(this.config.getSessionTimeout());
        // With a refresh token, the session lasts until the earlier of the session timeout and the
        // refresh token expiry, whatever the access token lifetime. For example, a one-hour
        // timeout with refresh_expires_in 1800 gives 30 minutes. Without a refresh token, the
        // session ends at the earlier of the access token expiry and the session timeout.
        if (refreshToken != null) {
            expiration = refreshTokenValidUntil.isPresent()
                    ? Ordering.natural().min(sessionValidUntil, refreshTokenValidUntil.get())
                    : sessionValidUntil;
        }
        else {
            // Artificially limit token to session timeout
            expiration = Ordering.natural().min(expiration, sessionValidUntil);
        }

        return new OpenIDConnectTokens(
                accessToken.getValue(),
                Optional.ofNullable(tokenResponse.getOIDCTokens().getIDTokenString()),
                Optional.ofNullable(refreshToken).map(Identifier::getValue),
                expiration);
    }

    /**
     * Accepts the lifetime as a JSON number or as a numeric string. Any other type, an unparsable
     * string, zero or a negative value gives no expiry, which leaves the session timeout as the
     * only limit. For example, both 1800 and "1800" give now plus 30 minutes.
     */
    private Optional<Instant> refreshTokenExpiration(OIDCTokenResponse tokenResponse)
    {
        if (!tokenResponse.indicatesSuccess()) {
            return Optional.empty();
        }
        // Refresh token lifetime comes as a custom token response parameter
        Object refreshExpiresIn = tokenResponse.getCustomParameters().get(REFRESH_EXPIRES_IN);
        if (refreshExpiresIn == null) {
            return Optional.empty();
        }

        long refreshExpiresInSeconds;
        // A fractional number is truncated to whole seconds.
        if (refreshExpiresIn instanceof Number number) {
            refreshExpiresInSeconds = number.longValue();
        }
        else if (refreshExpiresIn instanceof String value) {
            try {
                refreshExpiresInSeconds = Long.parseLong(value);
            }
            catch (NumberFormatException e) {
                log.debug("Ignoring refresh token expiration. Failed to parse custom parameter %s=%s", REFRESH_EXPIRES_IN, value);
                return Optional.empty();
            }
        }
        else {
            log.debug("Ignoring refresh token expiration. Unsupported custom parameter %s type: %s", REFRESH_EXPIRES_IN, refreshExpiresIn.getClass().getName());
            return Optional.empty();
        }

        if (refreshExpiresInSeconds <= 0) {
            return Optional.empty();
        }
        return Optional.of(Instant.now().plusSeconds(refreshExpiresInSeconds));
    }

    /**
     * Uses the earlier of the response's expires_in and the JWT exp claim when both exist, and
     * otherwise the exp claim alone. An expires_in without an exp claim is not enough and ends in
     * the exception, as does having neither. For example, expires_in 300 with exp ten minutes away
     * gives five minutes.
     */
    private Instant accessTokenExpiration(AccessToken accessToken, JWTClaimsSet claimsSet)
    {
        Date jwtExpiration = claimsSet.getExpirationTime();

        if (accessToken.getLifetime() > 0) {
            Instant tokenValidUntil = Instant.now().plusSeconds(accessToken.getLifetime());
            if (jwtExpiration != null) {
                return Ordering.natural().min(tokenValidUntil, jwtExpiration.toInstant());
            }
        }
        if (jwtExpiration != null) {
            return jwtExpiration.toInstant();
        }

        throw new OpenIDConnectException("No expiration time for access token");
    }

    /**
     * Exchanges the refresh token for new tokens using client Basic authentication. The result
     * goes through the same validation and expiry logic as a login, and the old refresh token is
     * kept if the server does not rotate it.
     */
    @Override
    public OpenIDConnectTokens refreshTokens(String refreshToken)
    {
        OIDCProviderMetadata providerMetadata = getProviderMetadata();

        TokenRequest request = new TokenRequest.Builder(
                providerMetadata.getTokenEndpointURI(),
                this.clientAuth,
                new RefreshTokenGrant(new RefreshToken(refreshToken)))
                .build();

        OIDCTokenResponse tokenResponse;
        try {
            tokenResponse = nimbusClient.execute(request, OIDCTokenResponse::parse);
        }
        catch (Exception e) {
            throw new OpenIDConnectException("Token refresh request failed", e);
        }

        // An ID token is optional on refresh, and no nonce was sent for this request, so it is
        // validated without one.
        if (openIDConnectFlow && tokenResponse.getOIDCTokens().getIDToken() != null) {
            // We got new ID token and should verify it
            validateIdToken(tokenResponse.getOIDCTokens(), Optional.empty());
        }

        return tokensFromResponse(tokenResponse, Optional.of(refreshToken));
    }

    /**
     * Returns the caller's redirect unchanged when logout from the server is disabled or the
     * metadata lists no end session endpoint. Otherwise it builds a logout URL on that endpoint
     * with the client id, the optional ID token hint and the redirect URI, each URL-encoded as
     * UTF-8.
     */
    @Override
    public URI logout(URI postLogoutRedirectUri, Optional<String> idToken)
    {
        if (!this.config.isLogoutFromAuthServer()) {
            return postLogoutRedirectUri;
        }
        // This may fetch the metadata now, and it throws if the server cannot be reached.
        OIDCProviderMetadata providerMetadata = getProviderMetadata();
        URI endSessionEndpointURI = providerMetadata.getEndSessionEndpointURI();
        if (endSessionEndpointURI == null) {
            log.debug("Logout from authentication server is enabled, but end session endpoint is not provided in metadata");
            return postLogoutRedirectUri;
        }

        StringBuilder uriBuilder = new StringBuilder(endSessionEndpointURI.toString());
        // An endpoint that already has a query string gets & before client_id instead of a second
        // ?.
        if (endSessionEndpointURI.getQuery() == null) {
            uriBuilder.append('?');
        }
        else {
            uriBuilder.append('&');
        }
        uriBuilder.append("client_id=")
                .append(URLEncoder.encode(config.getClientId(), StandardCharsets.UTF_8))
                .append('&');
        if (idToken.isPresent()) {
            uriBuilder.append("id_token_hint=")
                    .append(URLEncoder.encode(idToken.get(), StandardCharsets.UTF_8))
                    .append('&');
        }
        uriBuilder.append("post_logout_redirect_uri=")
                .append(URLEncoder.encode(postLogoutRedirectUri.toString(), StandardCharsets.UTF_8));

        try {
            return new URI(uriBuilder.toString());
        }
        catch (URISyntaxException e) {
            throw new OpenIDConnectException("Failed to build end session endpoint URI", e);
        }
    }

    /**
     * Builds the access token processor and the ID token validator once, after the metadata, using
     * double-checked locking. The unsynchronized read serves the common case, and the re-read
     * inside the lock stops two racing threads from both building. The lock on this is also taken
     * by getProviderMetadata, and Java monitors are reentrant, so the nested call cannot deadlock.
     */
    private TokenProcessors tokenProcessors()
    {
        TokenProcessors tokenProcessors = this.tokenProcessors;
        if (tokenProcessors != null) {
            return tokenProcessors;
        }

        synchronized (this) {
            tokenProcessors = this.tokenProcessors;
            if (tokenProcessors == null) {
                OIDCProviderMetadata providerMetadata = getProviderMetadata();

                // The JWK set is fetched through the same HTTP client with retrying enabled. Each
                // health report is logged, at warn level when retrieval fails.
                JWKSource<SecurityContext> jwkSource = JWKSourceBuilder.create(getJWKSetURL(), nimbusClient)
                        .retrying(true)
                        .healthReporting(healthReport -> {
                            if (healthReport.getHealthStatus() == HealthStatus.HEALTHY) {
                                log.debug("JWK set is successfully retrieved");
                            }
                            else {
                                log.warn(healthReport.getException(), "Failed to retrieve JWK set");
                            }
                        })
                        .build();
                // Only RSA and EC signature algorithms are accepted. Tokens signed with any other
                // algorithm, such as HMAC, fail key selection.
                JWSKeySelector<SecurityContext> keySelector = new JWSVerificationKeySelector<>(
                        Stream.concat(JWSAlgorithm.Family.RSA.stream(), JWSAlgorithm.Family.EC.stream())
                                .collect(ImmutableSet.toImmutableSet()),
                        jwkSource);

                ConfigurableJWTProcessor<SecurityContext> accessTokenProcessor = new DefaultJWTProcessor<>();
                accessTokenProcessor.setJWSKeySelector(keySelector);
                // Claim checks are delegated to a verifier built from the config and from the
                // issuer named in the metadata.
                accessTokenProcessor.setJWTClaimsSetVerifier(new JWTClaimsSetVerifier(
                        this.config,
                        providerMetadata.getIssuer().getValue()));

                // Reuses the same key selector, so ID tokens are limited to the same keys and
                // algorithms. The null argument means no key selector for encrypted tokens.
                IDTokenValidator idTokenValidator = new IDTokenValidator(
                        providerMetadata.getIssuer(),
                        clientId,
                        keySelector,
                        null);
                // Allowed clock difference, in seconds, when checking the ID token's time claims.
                idTokenValidator.setMaxClockSkew(this.config.getMaxClockSkew());

                tokenProcessors = new TokenProcessors(accessTokenProcessor, idTokenValidator);
                this.tokenProcessors = tokenProcessors;
            }
        }

        return tokenProcessors;
    }

    /**
     * Converts the metadata's JWK set URI into the URL that the key source needs. A URI that
     * cannot become a URL is reported as an authentication error.
     */
    private URL getJWKSetURL()
    {
        try {
            return getProviderMetadata().getJWKSetURI().toURL();
        }
        catch (MalformedURLException e) {
            throw new OpenIDConnectException("Invalid JWK set URI", e);
        }
    }

    /**
     * Fetches and parses the discovery document for the configured issuer once, then serves it
     * from the volatile field. A failure is not cached, so the next call sends the request again.
     */
    private OIDCProviderMetadata getProviderMetadata()
    {
        OIDCProviderMetadata providerMetadata = this.providerMetadata;
        if (providerMetadata == null) {
            synchronized (this) {
                providerMetadata = this.providerMetadata;
                if (providerMetadata == null) {
                    try {
                        OIDCProviderConfigurationRequest request = new OIDCProviderConfigurationRequest(new Issuer(this.config.getIssuerUrl()));
                        providerMetadata = nimbusClient.execute(
                                request,
                                response -> OIDCProviderMetadata.parse(response.getBody()));
                        this.providerMetadata = providerMetadata;
                    }
                    catch (Exception e) {
                        throw new OpenIDConnectException("Failed to retrieve authentication server metadata", e);
                    }
                }
            }
        }

        return providerMetadata;
    }

    /**
     * SHA-256 of the UTF-8 nonce as lowercase hex. The same function hashes the nonce when sending
     * it and when validating the ID token, so the two results must match.
     */
    private String hashNonce(String nonce)
    {
        return Hashing.sha256().hashString(nonce, StandardCharsets.UTF_8).toString();
    }

    /**
     * Holds both validators together, so that one volatile write publishes them at the same time.
     */
    private record TokenProcessors(
            ConfigurableJWTProcessor<SecurityContext> accessTokenProcessor,
            IDTokenValidator idTokenValidator)
    {
    }
}
