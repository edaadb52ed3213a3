/*
 * Pairs the authenticator's start request with the encrypted flow state that finish later
 * decrypts.
 */
package ru.valvario.catalog.server.oidc;

import ru.valvario.catalog.spi.security.OpenIDConnectStartCodeFlowRequest;

public record OpenIDConnectStartCodeFlowRequestEx(OpenIDConnectStartCodeFlowRequest request, String encryptedState)
{
}
