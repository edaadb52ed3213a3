/*
 * Token bundle whose ID and refresh tokens are Optional, plus an expiry Instant.
 */
package ru.valvario.catalog.spi.security;

import java.time.Instant;
import java.util.Optional;

public record OpenIDConnectTokens(String accessToken, Optional<String> idToken, Optional<String> refreshToken, Instant validUntil) {
}
