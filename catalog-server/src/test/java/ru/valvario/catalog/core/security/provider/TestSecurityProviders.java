/*
 * Drives one LDAP security provider through its HTTP lifecycle against an empty in-memory
 * directory: create, read and list, check, update, check again, and delete. The check endpoint is
 * what touches the directory: it passes with the bind credentials the directory accepts and fails
 * with 422 once the bind password is changed, which shows the update reaches the live provider.
 * Reads are checked to leave the bind password out and name it under redactedProperties instead.
 */
package ru.valvario.catalog.core.security.provider;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;
import ru.valvario.catalog.server.TestingCatalogServer;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.valvario.catalog.core.security.provider.TestingLdapDirectory.BIND_DN;
import static ru.valvario.catalog.core.security.provider.TestingLdapDirectory.BIND_PASSWORD;
import static ru.valvario.catalog.core.security.provider.TestingLdapDirectory.PEOPLE;

public class TestSecurityProviders
{
    /**
     * An LDAP security provider is created, listed, read, checked against the directory, changed
     * and dropped over HTTP.
     */
    @Test
    public void testSecurityProviderLifecycle()
            throws Exception
    {
        // An empty password map is enough because no user logs in here, and the check below passes
        // with only the base entries and the bind user.
        try (TestingLdapDirectory directory = new TestingLdapDirectory(Map.of());
                TestingCatalogServer server = new TestingCatalogServer()) {
            server.json("POST", "/v1/security-providers", Map.of(
                    "security-provider-name", "corp",
                    "type", "ldap",
                    "description", "corporate directory",
                    "properties", Map.of(
                            "url", directory.url(),
                            "allow-insecure", "true",
                            "bind-user-dn", BIND_DN,
                            "bind-password", BIND_PASSWORD,
                            "user-search-base", PEOPLE,
                            "user-search-filter", "(uid=${USER})")));

            JsonNode provider = server.json("GET", "/v1/security-providers/corp", null);
            assertEquals("ldap", provider.get("type").asText());
            assertEquals(directory.url(), provider.get("properties").get("url").asText());
            // The secret property is absent from properties, and its name appears as the first
            // entry of redactedProperties.
            assertFalse(provider.get("properties").has("bind-password"));
            assertEquals("bind-password", provider.get("redactedProperties").get(0).asText());
            // findValuesAsText gathers every security-provider-name field anywhere under items, so
            // the list holds the names of all listed providers.
            List<String> names = server.json("GET", "/v1/security-providers", null).get("items").findValuesAsText("security-provider-name");
            assertTrue(names.contains("corp"), names.toString());

            // The check binds with the stored credentials, which the directory accepts at this
            // point.
            assertTrue(server.json("GET", "/v1/security-providers/corp/check", null).get("success").asBoolean());

            // A changed property reaches the directory through the rebuilt provider
            JsonNode update = server.json("POST", "/v1/security-providers/corp", Map.of(
                    "description", Map.of("value", "wrong bind password"),
                    "updated-properties", Map.of("bind-password", "wrong")));
            // The update sends only what changes: the description wrapped in a value object, and
            // bind-password under updated-properties.
            assertTrue(update.get("updated").asBoolean());
            assertEquals("wrong bind password", server.json("GET", "/v1/security-providers/corp", null).get("description").asText());
            var check = server.request("GET", "/v1/security-providers/corp/check", null);
            // The directory now refuses the bind, and the server reports this as 422 with "check
            // failed" in the body.
            assertEquals(422, check.statusCode());
            assertTrue(check.body().contains("check failed"), check.body());

            // Delete answers 204, and a later read of the same name gives 404.
            assertEquals(204, server.request("DELETE", "/v1/security-providers/corp", null).statusCode());
            assertEquals(404, server.request("GET", "/v1/security-providers/corp", null).statusCode());
        }
    }
}
