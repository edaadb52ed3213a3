/*
 * Follows a user's access tokens through the HTTP API and the plugin token service: named tokens
 * are created, listed, used, deleted, and temporary JWTs are minted by the admin and through the
 * service, their lifetime checked by decoding each token. It also checks that a user may not mint
 * a token for the admin and that deactivating the user makes every kind of its token fail.
 * jwt.token-ttl is set to 5m so the default temporary lifetime is a known 300 seconds.
 */
package ru.valvario.catalog.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;

import ru.valvario.catalog.spi.model.AccessTokenCreateTemporaryResponse;
import ru.valvario.catalog.spi.service.CatalogPluginServiceRegistry;

import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static ru.valvario.catalog.server.TestingCatalogServer.basic;

public class TestAccessTokens
{
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Test
    public void testAccessTokens()
            throws Exception
    {
        // Requests without explicit credentials run as the admin, which is how tokens are created
        // here for another principal.
        try (TestingCatalogServer server = new TestingCatalogServer(Map.of("jwt.token-ttl", "5m"))) {
            server.json("POST", "/v1/principals", Map.of("principal-name", "carol", "principal-type", "user", "password", "carol-pw"));
            JsonNode etl = server.json("POST", "/v1/access-tokens", Map.of("principal-name", "carol", "description", "etl"));
            String tokenId = etl.get("access-token-id").asText();
            // A new token's secret works as a bearer right away.
            assertEquals(200, server.request("GET", "/me", null, "Bearer " + etl.get("access-token").asText()).statusCode());
            String token = server.json("POST", "/v1/access-tokens", Map.of("principal-name", "carol", "description", "cli")).get("access-token").asText();

            JsonNode listed = server.json("GET", "/v1/access-tokens?principalName=carol", null);
            List<String> descriptions = new ArrayList<>();
            listed.get("items").forEach(item -> descriptions.add(item.get("description").asText()));
            // Sorted because listing order is not asserted.
            assertEquals(List.of("cli", "etl"), descriptions.stream().sorted().toList());

            // Deleting by ID leaves one token listed, a second delete of the same ID is 404, and
            // the deleted token's secret is then refused with 401.
            server.json("DELETE", "/v1/access-tokens/" + tokenId, null);
            assertEquals(1, server.json("GET", "/v1/access-tokens?principalName=carol", null).get("items").size());
            assertEquals(404, server.request("DELETE", "/v1/access-tokens/" + tokenId, null).statusCode());
            assertEquals(401, server.request("GET", "/me", null, "Bearer " + etl.get("access-token").asText()).statusCode());

            // a temporary token for carol, asked for by the admin, lives for jwt.token-ttl
            JsonNode temporary = server.json("POST", "/v1/access-tokens-temporary/carol", null);
            assertEquals("carol", temporary.get("principal-name").asText());
            // 5m is 300 seconds; the reported ttl and the token's exp minus iat must both equal
            // it.
            assertEquals(300, temporary.get("ttl").asInt());
            assertEquals(300, lifetimeSeconds(temporary.get("access-token").asText()));
            HttpResponse<String> asCarol = server.request("GET", "/me", null, "Bearer " + temporary.get("access-token").asText());
            assertEquals("carol", MAPPER.readTree(asCarol.body()).get("principal-name").asText());

            // the token the Spark engine asks for through the plugin token service lives as long as it asks
            AccessTokenCreateTemporaryResponse pluginToken = server.getInstance(CatalogPluginServiceRegistry.class).getTokenService()
                    .createTemporaryAccessToken("carol", Duration.ofMinutes(2));
            // The service is asked for 2 minutes, so both the reported ttl and the JWT lifetime
            // are 120 seconds, not the configured 300.
            assertEquals(120, pluginToken.getTtl());
            assertEquals(120, lifetimeSeconds(pluginToken.getAccessToken()));

            // carol's own token works, and carol may not mint a token for the admin
            assertEquals(200, server.request("GET", "/me", null, "Bearer " + token).statusCode());
            // The user authenticates with its basic password; minting a token for the admin is
            // refused with 403, not 401, since the caller itself is known.
            HttpResponse<String> forAdmin = server.request("POST", "/v1/access-tokens-temporary/" + TestingCatalogServer.ADMIN, null, basic("carol", "carol-pw"));
            assertEquals(403, forAdmin.statusCode(), forAdmin.body());

            // a deactivated user's tokens stop working
            server.json("POST", "/v1/principals/carol", Map.of("active", Map.of("value", false)));
            // Both the plain access token and the JWT from the service are refused once the
            // principal is inactive, so validation looks at the principal's state, not just the
            // token.
            assertEquals(401, server.request("GET", "/me", null, "Bearer " + token).statusCode());
            assertEquals(401, server.request("GET", "/me", null, "Bearer " + pluginToken.getAccessToken()).statusCode());
        }
    }

    /**
     * Decodes the JWT payload, the second dot-separated part, with URL-safe Base64 and returns exp
     * minus iat; the signature is not checked. split takes a regex, hence the escaped dot. E.g.
     * iat 1000 and exp 1300 give 300.
     */
    private static long lifetimeSeconds(String jwt)
            throws Exception
    {
        JsonNode claims = MAPPER.readTree(new String(Base64.getUrlDecoder().decode(jwt.split("\\.")[1]), UTF_8));
        return claims.get("exp").asLong() - claims.get("iat").asLong();
    }
}
