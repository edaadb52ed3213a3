/*
 * Walks a user through the privilege lifecycle. dave gets principal.create on the metastore only
 * through the role chain dave to staff to engineers. The test compares the check-access verdict
 * and the real create call before the grant, after it, and after the revoke. Along the way it
 * moves ownership of the created principal to engineers and checks that the listing endpoints know
 * the metastore type, the privilege and the action. The grants and captions helpers flatten items
 * arrays into strings.
 */
package ru.valvario.catalog.server;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.valvario.catalog.server.TestingCatalogServer.basic;

public class TestPrivileges
{
    /**
     * A securable body naming the metastore as a whole, reused by the grant, the access check and
     * the securable listing.
     */
    private static final Map<String, Object> METASTORE = Map.of("metastore", true);

    @Test
    public void testGrantRevokeOwnershipAndAccessChecks()
            throws Exception
    {
        try (TestingCatalogServer server = new TestingCatalogServer()) {
            String dave = basic("dave", "dave-pw");
            server.json("POST", "/v1/principals", Map.of("principal-name", "dave", "principal-type", "user", "password", "dave-pw"));
            server.json("POST", "/v1/principals", Map.of("principal-name", "engineers", "principal-type", "role"));
            // dave holds engineers through a role granted to a role
            server.json("POST", "/v1/principals", Map.of("principal-name", "staff", "principal-type", "role"));
            server.json("POST", "/v1/security/grant-role", Map.of("principal-name", "staff", "roles", Set.of("engineers")));
            // engineers reaches dave only through staff, so the later checks pass only if
            // membership is followed across two role levels.
            server.json("POST", "/v1/security/grant-role", Map.of("principal-name", "dave", "roles", Set.of("staff")));
            Map<String, Object> createPrincipal = Map.of("principal-name", "eve", "principal-type", "user");
            Map<String, Object> checkCreate = Map.of("principal-name", "dave", "action", "principal.create", "securable", METASTORE);

            // refused before the grant
            assertEquals(403, server.request("POST", "/v1/principals", createPrincipal, dave).statusCode());
            // check-access is called as the admin but judges the principal named in the body; the
            // verdict is in root-check.allowed.
            assertFalse(server.json("POST", "/v1/security/check-access", checkCreate).get("root-check").get("allowed").asBoolean());

            Map<String, Object> grant = Map.of("principal-name", "engineers", "privileges", Set.of("principal.create"), "securable", METASTORE);
            assertTrue(server.json("POST", "/v1/security/grant-privilege", grant).get("updated").asBoolean());
            assertTrue(server.json("POST", "/v1/security/check-access", checkCreate).get("root-check").get("allowed").asBoolean());
            // Although the grant was made to engineers, it is listed for dave with engineers as
            // the grantee.
            assertEquals(List.of("engineers/principal.create"), grants(server.json("GET", "/v1/security/principal-privilege-grants/dave", null)));
            assertTrue(grants(server.json("POST", "/v1/security/securable-privilege-grants", Map.of("securable", METASTORE))).contains("engineers/principal.create"));

            // allowed after the grant
            assertEquals(204, server.request("POST", "/v1/principals", createPrincipal, dave).statusCode());

            Map<String, Object> eve = Map.of("principal-name", "eve");
            // An ownership securable that is a principal is identified by its principal-name
            // alone.
            assertTrue(server.json("POST", "/v1/security/grant-ownership", Map.of("securable", eve, "new-owner-name", "engineers")).get("updated").asBoolean());
            assertEquals("engineers", server.json("GET", "/v1/principals/eve", null).get("owner").asText());

            // The same body that granted the privilege revokes it; the empty grant list and the
            // 403 below confirm that dave lost it.
            assertTrue(server.json("POST", "/v1/security/revoke-privilege", grant).get("updated").asBoolean());
            assertEquals(List.of(), grants(server.json("GET", "/v1/security/principal-privilege-grants/dave", null)));
            // frank is used because eve now exists, so a duplicate-name answer cannot stand in for
            // the refusal.
            assertEquals(403, server.request("POST", "/v1/principals", Map.of("principal-name", "frank", "principal-type", "user"), dave).statusCode());

            assertTrue(captions(server.json("GET", "/v1/security/securable-types", null), "securable-type").contains("metastore"));
            assertTrue(captions(server.json("GET", "/v1/security/privilege-types", null), "privilege").contains("principal.create"));
            assertTrue(captions(server.json("GET", "/v1/security/privileged-actions", null), "action").contains("principal.create"));
        }
    }

    /**
     * Each item becomes grantee/privilege; for example, engineers and principal.create give
     * "engineers/principal.create".
     */
    private static List<String> grants(JsonNode response)
    {
        List<String> grants = new ArrayList<>();
        response.get("items").forEach(item -> grants.add(item.get("grantee-name").asText() + "/" + item.get("privilege").asText()));
        return grants;
    }

    /**
     * Collects one text field from each element of items, in response order.
     */
    private static List<String> captions(JsonNode response, String field)
    {
        List<String> captions = new ArrayList<>();
        response.get("items").forEach(item -> captions.add(item.get(field).asText()));
        return captions;
    }
}
