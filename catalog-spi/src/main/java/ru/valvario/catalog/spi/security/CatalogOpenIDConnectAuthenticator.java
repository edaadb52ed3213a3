package ru.valvario.catalog.spi.security;

import java.net.URI;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public interface CatalogOpenIDConnectAuthenticator {
    OpenIDConnectStartCodeFlowRequest startAuthorizationCodeFlow(
            String principalName,
            String state,
            URI callbackUri
    ) throws OpenIDConnectException;

    OpenIDConnectTokens finishAuthorizationCodeFlow(
            String code,
            Map<String, String> authenticatorState,
            URI callbackUri
    ) throws OpenIDConnectException;

    /**
     * Аутентификация по access-token. Специфичный для Cedrus-catalog метод.
     *
     * @deprecated Use {@link #authenticatePrincipal(String)} instead.
     */
    @Deprecated
    Optional<String> authenticateAccessToken(String accessToken);

    /**
     * Аутентификация по access-token с возвратом принципала.
     * По умолчанию принципал создаётся без ролей.
     */
    default Optional<OIDCPrincipal> authenticatePrincipal(String accessToken) {
        // An implementation that overrides only the deprecated method still works through this
        // default. An empty result stays empty; otherwise the name is wrapped with an empty role
        // set.
        return authenticateAccessToken(accessToken)
                .map(principal -> new OIDCPrincipal(principal, Set.of()));
    }

    /**
     * Defaults to false, so only implementations that override this opt in.
     */
    default boolean createUsers() {
        return false;
    }

    /**
     * Defaults to true, unlike createUsers.
     */
    default boolean useLocalRoleGrants() {
        return true;
    }

    OpenIDConnectTokens refreshTokens(String refreshToken) throws OpenIDConnectException;

    /**
     * Возвращает URL для редиректа, добавляя параметры выхода в запрос
     */
    URI logout(URI logoutPageUrl, Optional<String> idToken);
}
