/*
 * Immutable record of the authorization URI, authenticator state map and expiry instant.
 */
package ru.valvario.catalog.spi.security;

import java.net.URI;
import java.time.Instant;
import java.util.Map;

public record OpenIDConnectStartCodeFlowRequest(URI authorizationUri, Map<String, String> authenticatorState, Instant validUntil) {
}
