/*
 * Defines the cookie handlers used by the OpenID Connect login flow and browser sessions, with
 * helpers that set or clear the session cookies on a response. Each handler overrides
 * cookieBuilder to fix its own path and security flags. attachSessionCookies and
 * deleteSessionCookies always act on the session cookie and the UI marker together.
 */
package ru.valvario.catalog.server.oidc;

import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.core.NewCookie;
import jakarta.ws.rs.core.Response.ResponseBuilder;

import java.util.List;
import java.util.Optional;

import ru.valvario.catalog.server.rest.CookieHandler;

public class OpenIDConnectCookies {
    private OpenIDConnectCookies() {}

    /**
     * Scoped to the callback path and marked httpOnly, so only the OAuth callback request carries
     * it and page scripts cannot read it.
     */
    public static final CookieHandler OIDC_CODE_FLOW_STATE = new CookieHandler("__Secure-Catalog-Auth-Flow-State") {
        @Override
        protected NewCookie.Builder cookieBuilder(String name) {
            return new NewCookie.Builder(name)
                    .path("/external-oauth/callback")
                    .secure(true)
                    .httpOnly(true);
        }
    };

    /**
     * Sent with every path but only on strict same-site requests; httpOnly keeps the encrypted
     * session away from scripts.
     */
    public static final CookieHandler OIDC_SESSION_COOKIE = new CookieHandler("__Secure-Catalog-Session") {
        @Override
        protected NewCookie.Builder cookieBuilder(String name) {
            return new NewCookie.Builder(name)
                    .path("/")
                    .httpOnly(true)
                    .sameSite(NewCookie.SameSite.STRICT)
                    .secure(true);
        }
    };

    /**
     * Not httpOnly, so scripts under /ui can read the login error.
     */
    public static final CookieHandler OIDC_LOGIN_ERROR_COOKIE = new CookieHandler("Catalog-Login-Error") {
        @Override
        protected NewCookie.AbstractNewCookieBuilder<NewCookie.Builder> cookieBuilder(String name) {
            return new NewCookie.Builder(name)
                    .secure(true)
                    .path("/ui");
        }
    };

    /**
     * A script-readable marker with neither httpOnly nor secure set, which lets the UI tell that a
     * session exists without seeing the session itself.
     */
    public static final CookieHandler UI_AUTHENTICATED_COOKIE = new CookieHandler("Catalog-UI-Authenticated") {
        @Override
        protected NewCookie.AbstractNewCookieBuilder<NewCookie.Builder> cookieBuilder(String name) {
            return new NewCookie.Builder(name)
                    .sameSite(NewCookie.SameSite.STRICT)
                    .path("/ui");
        }
    };

    public static void attachSessionCookies(OpenIDConnectSession session, ResponseBuilder responseBuilder) {
        // Both cookies get the session's expiry, so the marker does not outlive the session.
        responseBuilder.cookie(OIDC_SESSION_COOKIE.create(session.encryptedSession(), Optional.of(session.validUntil())));
        responseBuilder.cookie(UI_AUTHENTICATED_COOKIE.create("true", Optional.of(session.validUntil())));
    }

    public static void deleteSessionCookies(ResponseBuilder responseBuilder, ContainerRequestContext requestContext) {
        for (CookieHandler cookieHandler : List.of(OIDC_SESSION_COOKIE, UI_AUTHENTICATED_COOKIE)) {
            // The request's cookies are passed so each handler can build the deletion from what
            // the client sent.
            responseBuilder.cookie(cookieHandler.delete(requestContext.getCookies()));
        }
    }
}
