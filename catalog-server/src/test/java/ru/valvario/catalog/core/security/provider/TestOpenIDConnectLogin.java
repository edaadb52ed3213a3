/*
 * Runs a mock OAuth2/OpenID Connect provider on a free localhost port next to a catalog server
 * that processes forwarded headers. It registers the provider as security provider "sso" and adds
 * a principal identified with it. The test then walks a browser login step by step: start-login
 * yields the provider's authorization URL, the provider redirects to the catalog callback, and the
 * callback sets the session cookie, with send carrying the cookie map between these requests and
 * marking each one as forwarded over https. It finishes by checking /me, logout through the
 * provider's end-session endpoint, and bearer-token access for a known and an unknown subject.
 */
package ru.valvario.catalog.core.security.provider;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import no.nav.security.mock.oauth2.MockOAuth2Server;
import no.nav.security.mock.oauth2.token.DefaultOAuth2TokenCallback;
import org.junit.jupiter.api.Test;
import ru.valvario.catalog.server.TestingCatalogServer;

import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class TestOpenIDConnectLogin
{
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * newHttpClient follows no redirects and keeps no cookies, so the test reads each Location
     * header itself and send keeps cookies in a plain map.
     */
    private final HttpClient client = HttpClient.newHttpClient();

    /**
     * A browser behind a TLS-terminating proxy (X-Forwarded-Proto: https) logs in through the
     * authorization code flow of an OpenID Connect provider, uses its session, and logs out; an
     * API client authenticates with a bearer access token issued by the provider.
     */
    @Test
    public void testOpenIDConnectLogin()
            throws Exception
    {
        MockOAuth2Server provider = new MockOAuth2Server();
        // Port 0 lets the system pick a free port. The provider is not a try resource, so the
        // finally block shuts it down even when setup or an assertion fails.
        provider.start(InetAddress.getByName("localhost"), 0);
        // With this setting, the assertions below expect the server to build its external URLs
        // from X-Forwarded-Proto, so they start with https.
        try (TestingCatalogServer server = new TestingCatalogServer(Map.of("server.http.process-forwarded", "true"))) {
            server.json("POST", "/v1/security-providers", Map.of(
                    "security-provider-name", "sso",
                    "type", "oidc",
                    "properties", Map.of(
                            "issuer-url", provider.issuerUrl("default").toString(),
                            "client-id", "catalog",
                            "client-secret", "catalog-secret",
                            "principal-claim", "sub",
                            "request-scopes", "openid")));
            server.json("POST", "/v1/principals", Map.of("principal-name", "alice", "principal-type", "USER", "identified-with", "sso"));
            // The browser reaches the server through a proxy that ends TLS
            URI browserBase = URI.create("http://localhost:" + server.baseUri().getPort());
            // The https form of the same host and port is what the browser sees through the proxy,
            // and every URL the server hands out is compared against it.
            String external = "https://localhost:" + server.baseUri().getPort();
            Map<String, String> cookies = new HashMap<>();

            HttpResponse<String> start = send(browserBase.resolve("/start-login"), "POST", "{\"principal-name\":\"alice\"}", cookies);
            assertEquals(200, start.statusCode(), start.body());
            // start-login answers JSON whose redirect-url must point at the provider's
            // authorization endpoint.
            URI authorizationUri = URI.create(MAPPER.readTree(start.body()).get("redirect-url").asText());
            assertEquals(provider.authorizationEndpointUrl("default").uri().getPath(), authorizationUri.getPath());

            // The mock provider issues its next token on issuer "default" with subject "alice",
            // which principal-claim sub maps to the principal alice.
            provider.enqueueCallback(new DefaultOAuth2TokenCallback("default", "alice"));
            // This request goes straight to the provider, without the forwarded header or cookies,
            // and the provider answers with a redirect whose Location is the catalog callback
            // carrying the code and state.
            HttpResponse<String> authorize = client.send(HttpRequest.newBuilder(authorizationUri).build(), HttpResponse.BodyHandlers.ofString());
            URI callback = URI.create(authorize.headers().firstValue("Location").orElseThrow());
            // The callback is compared without its query, and its https scheme shows that the
            // server built it from the forwarded proto.
            assertEquals(external + "/external-oauth/callback", callback.getScheme() + "://" + callback.getAuthority() + callback.getPath());

            // The callback is replayed on the plain http base with its raw path and query, as the
            // proxy would forward it, and any cookies set by start-login go along.
            HttpResponse<String> finish = send(browserBase.resolve(callback.getRawPath() + "?" + callback.getRawQuery()), "GET", null, cookies);
            assertEquals(303, finish.statusCode());
            assertEquals(external + "/ui/", finish.headers().firstValue("Location").orElseThrow());
            // A 303 to the UI together with a cookie under the __Secure- name marks a finished
            // login.
            assertTrue(cookies.containsKey("__Secure-Catalog-Session"), cookies.toString());

            JsonNode me = MAPPER.readTree(send(browserBase.resolve("/me"), "GET", null, cookies).body());
            assertEquals("alice", me.get("principal-name").asText());
            // The logout URL offered to the client is also external, with the https scheme.
            assertEquals(external + "/logout", me.get("logout-url").asText());

            HttpResponse<String> logout = send(browserBase.resolve("/logout"), "GET", null, cookies);
            assertEquals(303, logout.statusCode());
            URI endSession = URI.create(logout.headers().firstValue("Location").orElseThrow());
            assertEquals(provider.endSessionEndpointUrl("default").uri().getPath(), endSession.getPath());
            // The end-session redirect must bring the browser back to the external login page.
            assertTrue(endSession.getQuery().contains("post_logout_redirect_uri=" + external + "/ui/login"), endSession.toString());
            // send drops a cookie only when its Set-Cookie carries Max-Age=0, so this check shows
            // that logout expired the session that way.
            assertFalse(cookies.containsKey("__Secure-Catalog-Session"));

            // An API client with an access token that the provider issued
            String token = provider.issueToken("default", "alice", "catalog").serialize();
            // Both tokens are issued directly by the mock provider for audience catalog and differ
            // only in subject: alice is a principal and gets 200, dave is not and gets 401.
            assertEquals(200, server.request("GET", "/me", null, "Bearer " + token).statusCode());
            String unknownUser = provider.issueToken("default", "dave", "catalog").serialize();
            assertEquals(401, server.request("GET", "/me", null, "Bearer " + unknownUser).statusCode());
        }
        finally {
            provider.shutdown();
        }
    }

    /**
     * Sends a browser request to the catalog the way the proxy forwards it, with the cookies the
     * browser holds, and keeps the cookies that the answer sets.
     */
    private HttpResponse<String> send(URI uri, String method, String body, Map<String, String> cookies)
            throws Exception
    {
        // Every request carries X-Forwarded-Proto https and a JSON content type, GETs included; a
        // null body becomes noBody.
        HttpRequest.Builder request = HttpRequest.newBuilder(uri)
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .header("Content-Type", "application/json")
                .header("X-Forwarded-Proto", "https");
        if (!cookies.isEmpty()) {
            // The cookies go out as one Cookie header of name=value pairs joined by "; ", for
            // example {a=1, b=2} gives "a=1; b=2" in the map's iteration order.
            request.header("Cookie", String.join("; ", cookies.entrySet().stream().map(cookie -> cookie.getKey() + "=" + cookie.getValue()).toList()));
        }
        HttpResponse<String> response = client.send(request.build(), HttpResponse.BodyHandlers.ofString());
        for (String setCookie : response.headers().allValues("Set-Cookie")) {
            // Only the segment before the first ";" is the name=value pair; attributes follow it.
            // For "S=abc; Path=/; Max-Age=0" the pair is "S=abc" and the name "S", so S is
            // removed; without Max-Age=0 the map would store "abc". Splitting at the first "="
            // keeps any "=" inside the value.
            String pair = setCookie.split(";", 2)[0];
            String name = pair.substring(0, pair.indexOf('='));
            if (setCookie.contains("Max-Age=0")) {
                cookies.remove(name);
            }
            else {
                cookies.put(name, pair.substring(pair.indexOf('=') + 1));
            }
        }
        return response;
    }
}
