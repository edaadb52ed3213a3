/*
 * Declares an OpenID Connect contract: an authorization-code flow split into a start call and a
 * finish call, access-token checks, token refresh and building a logout URI.
 */
package ru.valvario.catalog.spi.security;

import java.net.URI;
import java.util.Map;
import java.util.Optional;

public interface CatalogOpenIDConnectAuthenticator {
    OpenIDConnectStartCodeFlowRequest startAuthorizationCodeFlow(String baseUriHost, String sessionId, URI returnUri) throws OpenIDConnectException;

    /**
     * The code arrives as a URI, not a plain string, and finish and refresh both yield the same
     * token record.
     */
    OpenIDConnectTokens finishAuthorizationCodeFlow(String returnUriHost, Map<String, String> state, URI code) throws OpenIDConnectException;

    Optional<String> authenticateAccessToken(String accessToken);

    OpenIDConnectTokens refreshTokens(String refreshToken) throws OpenIDConnectException;

    URI logout(URI returnUri, Optional<String> idToken);
}
