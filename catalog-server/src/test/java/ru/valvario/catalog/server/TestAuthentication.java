/*
 * Checks each way a caller can authenticate to the server: basic passwords, catalog access tokens
 * as bearers, temporary JWTs, the Iceberg OAuth token endpoint with client credentials or token
 * exchange (plain and with an actor token), and the X-ValvaRio-Subject header for acting as
 * another principal. One server with one user principal is started before all tests and shared;
 * both tests only add tokens to it. Helpers send form-encoded OAuth requests and /me requests with
 * custom headers on their own HTTP clients, and me asserts 200 and returns the principal name.
 */
package ru.valvario.catalog.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;
import java.util.Map;
import java.util.stream.Collectors;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.valvario.catalog.server.TestingCatalogServer.basic;

public class TestAuthentication
{
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Shared by both tests; created in setUp and closed in tearDown.
     */
    private static TestingCatalogServer server;

    @BeforeAll
    public static void setUp()
    {
        server = new TestingCatalogServer();
        // The user and its password are used by both tests, so they are created once here.
        server.json("POST", "/v1/principals", Map.of("principal-name", "alice", "principal-type", "user", "password", "alice-pw"));
    }

    @AfterAll
    public static void tearDown()
            throws Exception
    {
        server.close();
    }

    @Test
    public void testPasswordAccessTokenJwtAndIcebergOAuth()
            throws Exception
    {
        assertEquals("alice", me(server, basic("alice", "alice-pw")));
        // A wrong password is refused with 401.
        assertEquals(401, server.request("GET", "/me", null, basic("alice", "other")).statusCode());

        // catalog access token "U-<id>:<secret>" as a bearer
        JsonNode created = server.json("POST", "/v1/access-tokens", Map.of("principal-name", "alice", "description", "cli"));
        String accessToken = created.get("access-token").asText();
        // The token is its ID, a colon, then the secret; the OAuth exchange below relies on
        // splitting it there.
        assertTrue(accessToken.startsWith(created.get("access-token-id").asText() + ":"));
        assertEquals("alice", me(server, "Bearer " + accessToken));

        // JWT from the token manager, asked for by alice herself
        HttpResponse<String> temporary = server.request("POST", "/v1/access-tokens-temporary", null, "Bearer " + accessToken);
        // A user asking for its own temporary JWT names no principal in the path.
        assertEquals(200, temporary.statusCode(), temporary.body());
        assertEquals("alice", me(server, "Bearer " + MAPPER.readTree(temporary.body()).get("access-token").asText()));

        // Iceberg OAuth client credentials exchange: the access token ID and secret are the client ID and secret
        String[] clientCredentials = accessToken.split(":", 2);
        // The ID goes in as client_id and the secret as client_secret; split with limit 2 keeps
        // any later colon inside the secret.
        HttpResponse<String> oauth = oauth(server, Map.of("grant_type", "client_credentials", "scope", "catalog", "client_id", clientCredentials[0], "client_secret", clientCredentials[1]));
        assertEquals(200, oauth.statusCode(), oauth.body());
        JsonNode token = MAPPER.readTree(oauth.body());
        // Compared in lower case because the token type is case-insensitive in OAuth.
        assertEquals("bearer", token.get("token_type").asText().toLowerCase());
        assertTrue(token.get("expires_in").asInt() > 0);
        assertEquals("alice", me(server, "Bearer " + token.get("access_token").asText()));

        HttpResponse<String> refused = oauth(server, Map.of("grant_type", "client_credentials", "scope", "catalog", "client_id", clientCredentials[0], "client_secret", "wrong"));
        // A wrong secret gives 401 with the OAuth error code unauthorized_client.
        assertEquals(401, refused.statusCode(), refused.body());
        assertEquals("unauthorized_client", MAPPER.readTree(refused.body()).get("error").asText());

        HttpResponse<String> malformed = oauth(server, Map.of("grant_type", "client_credentials", "scope", "catalog"));
        // Without client credentials the request is malformed: 400 with invalid_request.
        assertEquals(400, malformed.statusCode(), malformed.body());
        assertEquals("invalid_request", MAPPER.readTree(malformed.body()).get("error").asText());
    }

    @Test
    public void testTokenExchangeAndImpersonation()
            throws Exception
    {
        // The first token is the admin's own; the second is minted by the admin for the user.
        String adminJwt = server.json("POST", "/v1/access-tokens-temporary", null).get("access-token").asText();
        String aliceJwt = server.json("POST", "/v1/access-tokens-temporary/alice", null).get("access-token").asText();

        // an Iceberg client refreshes its token by exchanging it for a new one
        HttpResponse<String> refreshed = oauth(server, Map.of("grant_type", "urn:ietf:params:oauth:grant-type:token-exchange", "scope", "catalog",
                "subject_token", aliceJwt, "subject_token_type", "urn:ietf:params:oauth:token-type:access_token"));
        // Exchanging an access token with no actor returns a new token for the same principal.
        assertEquals(200, refreshed.statusCode(), refreshed.body());
        assertEquals("alice", me(server, "Bearer " + MAPPER.readTree(refreshed.body()).get("access_token").asText()));

        // the admin's token as actor gets a token for the subject named in an unsigned JWT; alice's may not get one for the admin
        HttpResponse<String> delegated = oauth(server, delegation(unsignedJwt("alice"), adminJwt));
        // The subject token carries no signature, so only the actor token's principal decides: the
        // admin as actor gets a token for the user, the user as actor gets 401 for the admin.
        assertEquals(200, delegated.statusCode(), delegated.body());
        assertEquals("alice", me(server, "Bearer " + MAPPER.readTree(delegated.body()).get("access_token").asText()));
        assertEquals(401, oauth(server, delegation(unsignedJwt(TestingCatalogServer.ADMIN), aliceJwt)).statusCode());

        // the subject header: the admin may act as alice, alice may not act as the admin
        HttpResponse<String> asAlice = meWithSubject(server, basic(TestingCatalogServer.ADMIN, TestingCatalogServer.ADMIN_PASSWORD), "alice");
        // With admin credentials and the subject header, /me reports the named user instead of the
        // admin; the reverse is 403.
        assertEquals("alice", MAPPER.readTree(asAlice.body()).get("principal-name").asText());
        assertEquals(403, meWithSubject(server, basic("alice", "alice-pw"), TestingCatalogServer.ADMIN).statusCode());
    }

    /**
     * Builds a token-exchange form with an unsigned JWT as subject and an access token as actor,
     * each with its token type URN.
     */
    private static Map<String, String> delegation(String subjectJwt, String actorToken)
    {
        return Map.of("grant_type", "urn:ietf:params:oauth:grant-type:token-exchange", "scope", "catalog",
                "subject_token", subjectJwt, "subject_token_type", "urn:ietf:params:oauth:token-type:jwt",
                "actor_token", actorToken, "actor_token_type", "urn:ietf:params:oauth:token-type:access_token");
    }

    /**
     * Builds a JWT with header {"alg":"none"}, payload {"sub": subject} and an empty signature
     * after the final dot, each part in URL-safe Base64 without padding as JWT encoding requires.
     */
    private static String unsignedJwt(String subject)
    {
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        return encoder.encodeToString("{\"alg\":\"none\"}".getBytes(UTF_8)) + "." + encoder.encodeToString(("{\"sub\":\"" + subject + "\"}").getBytes(UTF_8)) + ".";
    }

    private static HttpResponse<String> meWithSubject(TestingCatalogServer server, String authorization, String subject)
            throws Exception
    {
        // Built by hand because server.request sets no extra headers; with no method set the
        // builder sends GET.
        HttpRequest request = HttpRequest.newBuilder(server.baseUri().resolve("/me"))
                .header("Authorization", authorization)
                .header("X-ValvaRio-Subject", subject)
                .build();
        // HttpClient is AutoCloseable since Java 21; the client is closed once the response body
        // is read.
        try (HttpClient client = HttpClient.newHttpClient()) {
            return client.send(request, HttpResponse.BodyHandlers.ofString());
        }
    }

    private static String me(TestingCatalogServer server, String authorization)
            throws Exception
    {
        HttpResponse<String> response = server.request("GET", "/me", null, authorization);
        // The body becomes the failure message, so a refused request shows the server's reason.
        assertEquals(200, response.statusCode(), response.body());
        return MAPPER.readTree(response.body()).get("principal-name").asText();
    }

    private static HttpResponse<String> oauth(TestingCatalogServer server, Map<String, String> form)
            throws Exception
    {
        // Encodes each key and value as UTF-8 form data and joins them with &. Map.of has no set
        // order, which form parameters do not need.
        String body = form.entrySet().stream()
                .map(entry -> URLEncoder.encode(entry.getKey(), UTF_8) + "=" + URLEncoder.encode(entry.getValue(), UTF_8))
                .collect(Collectors.joining("&"));
        // The OAuth endpoint of the catalog's Iceberg REST API; no Authorization header is sent,
        // since credentials travel in the form.
        HttpRequest request = HttpRequest.newBuilder(server.baseUri().resolve("/catalog/iceberg/v1/oauth/tokens"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body))
                .build();
        try (HttpClient client = HttpClient.newHttpClient()) {
            return client.send(request, HttpResponse.BodyHandlers.ofString());
        }
    }
}
