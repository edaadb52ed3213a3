/*
 * Exercises the principal endpoints end to end against one TestingCatalogServer, acting as the
 * admin unless a Basic header is passed. It creates a user and a role, filters and pages the list,
 * grants and revokes the role, then updates name, password, properties and the active flag before
 * deleting both principals. Each step relies on the state the previous steps left, so the order of
 * the calls matters. The names helper flattens list responses into plain strings so they can be
 * compared.
 */
package ru.valvario.catalog.server;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.valvario.catalog.server.TestingCatalogServer.basic;

public class TestPrincipals
{
    @Test
    public void testUsersAndRoles()
            throws Exception
    {
        try (TestingCatalogServer server = new TestingCatalogServer()) {
            server.json("POST", "/v1/principals", Map.of("principal-name", "bob", "principal-type", "user", "password", "bob-pw", "properties", Map.of("team", "data")));
            server.json("POST", "/v1/principals", Map.of("principal-name", "analysts", "principal-type", "role"));
            // A second create with an existing name is refused with 409, even though this body
            // carries no password or properties.
            assertEquals(409, server.request("POST", "/v1/principals", Map.of("principal-name", "bob", "principal-type", "user")).statusCode());

            // Names starting with "builtin" are filtered out before the exact comparison, so only
            // "analysts" has to match.
            assertEquals(List.of("analysts"), names(server.json("GET", "/v1/principals?principalType=role", null), "principal-name")
                    .stream().filter(name -> !name.startsWith("builtin")).toList());
            assertTrue(names(server.json("GET", "/v1/principals?principalType=user", null), "principal-name").contains("bob"));

            // paging one at a time reaches every principal once
            List<String> paged = new ArrayList<>();
            JsonNode page = server.json("GET", "/v1/principals?pageSize=1", null);
            assertEquals(1, page.get("items").size());
            // The loop ends as soon as a page has no next-page-token or a null one. Each token is
            // URL-encoded because it is pasted into the query string.
            while (true) {
                paged.addAll(names(page, "principal-name"));
                if (!page.hasNonNull("next-page-token")) {
                    break;
                }
                page = server.json("GET", "/v1/principals?pageSize=1&pageToken=" + URLEncoder.encode(page.get("next-page-token").asText(), UTF_8), null);
            }
            // Comparing with the unpaged list checks that no principal is skipped or repeated and
            // that paging keeps the same order.
            assertEquals(names(server.json("GET", "/v1/principals", null), "principal-name"), paged);

            JsonNode bob = server.json("GET", "/v1/principals/bob", null);
            assertEquals("user", bob.get("principal-type").asText());
            assertEquals("data", bob.get("properties").get("team").asText());

            // grant-role reports updated as true when the membership was added; the revoke below
            // reports true when it was removed.
            assertTrue(server.json("POST", "/v1/security/grant-role", Map.of("principal-name", "bob", "roles", Set.of("analysts"))).get("updated").asBoolean());
            assertEquals(List.of("bob"), names(server.json("GET", "/v1/security/role-members/analysts", null), "principal-name"));
            // The membership is also visible on the user, where names reads role-names as an array
            // of plain strings.
            assertTrue(names(server.json("GET", "/v1/principals/bob", null), "role-names").contains("analysts"));
            assertTrue(server.json("POST", "/v1/security/revoke-role", Map.of("principal-name", "bob", "roles", Set.of("analysts"))).get("updated").asBoolean());
            assertEquals(List.of(), names(server.json("GET", "/v1/security/role-members/analysts", null), "principal-name"));

            // the bcrypt limit of 72 counts bytes, so 40 two-byte characters are refused
            assertEquals(400, server.request("POST", "/v1/principals/bob", Map.of("password", Map.of("value", "п".repeat(40)))).statusCode());

            // rename, new non-ASCII password, properties; the old name and password no longer sign in
            assertEquals(200, server.request("GET", "/me", null, basic("bob", "bob-pw")).statusCode());
            // Each changed scalar is wrapped in an object with a value field, while properties
            // change through separate updated and removed sets. In this example team is dropped
            // and site is added.
            server.json("POST", "/v1/principals/bob", Map.of(
                    "principal-name", Map.of("value", "robert"),
                    "password", Map.of("value", "robert-пароль"),
                    "updated-properties", Map.of("site", "east"),
                    "removed-properties", Set.of("team")));
            assertEquals(401, server.request("GET", "/me", null, basic("bob", "bob-pw")).statusCode());
            assertEquals(200, server.request("GET", "/me", null, basic("robert", "robert-пароль")).statusCode());
            assertEquals(Map.of("site", "east"), Map.of("site", server.json("GET", "/v1/principals/robert", null).get("properties").get("site").asText()));
            assertFalse(server.json("GET", "/v1/principals/robert", null).get("properties").has("team"));

            // Setting active to false refuses sign-in even with the password that worked just
            // before.
            server.json("POST", "/v1/principals/robert", Map.of("active", Map.of("value", false)));
            assertEquals(401, server.request("GET", "/me", null, basic("robert", "robert-пароль")).statusCode());

            server.json("DELETE", "/v1/principals/robert", null);
            server.json("DELETE", "/v1/principals/analysts", null);
            assertEquals(404, server.request("GET", "/v1/principals/robert", null).statusCode());
            assertEquals(404, server.request("GET", "/v1/principals/analysts", null).statusCode());
        }
    }

    /**
     * Reads either the items array of a list response or, when there is none, the array held in
     * field. Text elements are taken as they are, and objects contribute their field value. For
     * example, role-names ["analysts"] gives [analysts], and items [{"principal-name":"bob"}]
     * gives [bob].
     */
    private static List<String> names(JsonNode node, String field)
    {
        List<String> names = new ArrayList<>();
        JsonNode items = node.has("items") ? node.get("items") : node.get(field);
        for (JsonNode item : items) {
            names.add(item.isTextual() ? item.asText() : item.get(field).asText());
        }
        return names;
    }
}
