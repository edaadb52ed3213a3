/*
 * With an empty admin-password the server writes an admin token to admin-token in its data folder;
 * the test reads it, trims surrounding whitespace and checks that it authenticates while a
 * one-character change is refused.
 */
package ru.valvario.catalog.server;

import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

public class TestAdminAccessToken
{
    @Test
    public void testAdminAccessTokenWithoutPassword()
            throws Exception
    {
        try (TestingCatalogServer server = new TestingCatalogServer(Map.of("admin-password", ""))) {
            String token = Files.readString(server.dataDir().resolve("admin-token")).trim();
            assertEquals(200, server.request("GET", "/me", null, "Bearer " + token).statusCode());
            // Swaps the last character between a and b, so the altered token differs from the real
            // one whatever it ends with.
            String wrongSecret = token.substring(0, token.length() - 1) + (token.endsWith("a") ? "b" : "a");
            assertEquals(401, server.request("GET", "/me", null, "Bearer " + wrongSecret).statusCode());
        }
    }
}
