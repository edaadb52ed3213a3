/*
 * Starts an in-memory LDAP directory holding two users and a catalog server, registers an LDAP
 * security provider pointing at that directory, and makes only one of the two users a catalog
 * principal identified with it. It then checks HTTP Basic logins on /me: the password the
 * directory holds succeeds, a wrong password is refused, and a user the directory knows but the
 * catalog does not is refused as well.
 */
package ru.valvario.catalog.core.security.provider;

import org.junit.jupiter.api.Test;
import ru.valvario.catalog.server.TestingCatalogServer;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.valvario.catalog.core.security.provider.TestingLdapDirectory.BIND_DN;
import static ru.valvario.catalog.core.security.provider.TestingLdapDirectory.BIND_PASSWORD;
import static ru.valvario.catalog.core.security.provider.TestingLdapDirectory.PEOPLE;
import static ru.valvario.catalog.server.TestingCatalogServer.basic;

public class TestLdapLogin
{
    /**
     * A user identified with an LDAP provider logs in over HTTP Basic with the password the
     * directory holds.
     */
    @Test
    public void testLdapPasswordLogin()
            throws Exception
    {
        // Both resources share one try, so they close in reverse order: the server first, then the
        // directory.
        try (TestingLdapDirectory directory = new TestingLdapDirectory(Map.of("alice", "alice-ldap", "bob", "bob-ldap"));
                TestingCatalogServer server = new TestingCatalogServer()) {
            // The search base and uid filter match how TestingLdapDirectory stores people, as one
            // uid=<name> entry under PEOPLE.
            server.json("POST", "/v1/security-providers", Map.of(
                    "security-provider-name", "corp",
                    "type", "ldap",
                    "properties", Map.of(
                            "url", directory.url(),
                            "allow-insecure", "true",
                            "bind-user-dn", BIND_DN,
                            "bind-password", BIND_PASSWORD,
                            "user-search-base", PEOPLE,
                            "user-search-filter", "(uid=${USER})")));
            // Only alice becomes a principal, and identified-with names the provider registered
            // just above.
            server.json("POST", "/v1/principals", Map.of("principal-name", "alice", "principal-type", "USER", "identified-with", "corp"));

            var me = server.request("GET", "/me", null, basic("alice", "alice-ldap"));
            assertEquals(200, me.statusCode(), me.body());
            assertTrue(me.body().contains("\"principal-name\":\"alice\""), me.body());
            // The same user with a password the directory does not hold gets 401.
            assertEquals(401, server.request("GET", "/me", null, basic("alice", "wrong")).statusCode());
            // bob is in the directory but is no principal of the catalog
            assertEquals(401, server.request("GET", "/me", null, basic("bob", "bob-ldap")).statusCode());
        }
    }
}
