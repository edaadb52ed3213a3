/*
 * Checks that a freshly started test server reports itself initialized. It also checks that /me
 * returns the admin's principal name when the admin's Basic credentials are sent, and that a wrong
 * password or no Authorization header gets 401.
 */
package ru.valvario.catalog.server;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.valvario.catalog.server.TestingCatalogServer.ADMIN;
import static ru.valvario.catalog.server.TestingCatalogServer.ADMIN_PASSWORD;
import static ru.valvario.catalog.server.TestingCatalogServer.basic;

public class TestCatalogServer
{
    @Test
    public void testInfoAndCurrentPrincipal()
            throws Exception
    {
        try (TestingCatalogServer server = new TestingCatalogServer()) {
            JsonNode info = server.json("GET", "/v1/info", null);
            assertTrue(info.get("initialized").asBoolean());
            assertEquals(ADMIN, server.json("GET", "/me", null).get("principal-name").asText());

            // The json helper and the three-argument request both send the admin's credentials, so
            // this four-argument overload is used wherever a wrong header or no header must be
            // tried.
            assertEquals(401, server.request("GET", "/me", null, basic(ADMIN, "wrong")).statusCode());
            assertEquals(401, server.request("GET", "/v1/principals", null, null).statusCode());
            assertEquals(200, server.request("GET", "/me", null, basic(ADMIN, ADMIN_PASSWORD)).statusCode());
        }
    }
}
