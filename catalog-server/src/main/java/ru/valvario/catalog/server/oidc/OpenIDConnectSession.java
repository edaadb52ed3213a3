/*
 * Holds a session's provider id, tokens, sealed session token and expiry, which is null when
 * restored from a cookie.
 */
package ru.valvario.catalog.server.oidc;

import java.time.Instant;
import java.util.Optional;
import java.util.UUID;

public record OpenIDConnectSession(
        UUID providerId,
        String accessToken,
        Optional<String> idToken,
        Optional<String> refreshToken,
        String encryptedSession,
        Instant validUntil)
{
}
