/*
 * Builds an UnboundID in-memory directory rooted at dc=example,dc=com and adds the root entry, the
 * people unit, and one inetOrgPerson for each map entry. It starts listening on a free localhost
 * port before the constructor returns. Tests read the port through url and stop the server through
 * close.
 */
package ru.valvario.catalog.core.security.provider;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.InetAddress;
import java.util.Map;

/**
 * UnboundID's in-memory LDAP directory on localhost, holding the people under ou=people and a
 * bind user that may search them.
 */
public final class TestingLdapDirectory
        implements AutoCloseable
{
    /**
     * These are extra bind credentials the in-memory server accepts apart from its entries; the
     * tests pass them to the provider as bind-user-dn and bind-password.
     */
    public static final String BIND_DN = "cn=admin,dc=example,dc=com";
    public static final String BIND_PASSWORD = "admin-secret";
    public static final String PEOPLE = "ou=people,dc=example,dc=com";

    /**
     * The server is owned by this object and is shut down only by close.
     */
    private final InMemoryDirectoryServer server;

    public TestingLdapDirectory(Map<String, String> passwords)
            throws Exception
    {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        config.addAdditionalBindCredentials(BIND_DN, BIND_PASSWORD);
        // Port 0 means a free port is chosen at startListening, which url reads afterwards. The
        // null socket factory gives plain ldap without TLS.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("localhost"), 0, null));
        server = new InMemoryDirectoryServer(config);
        // The root entry comes before people, and people before the users, because LDAP requires
        // each entry's parent to exist first.
        server.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
        server.add("dn: " + PEOPLE, "objectClass: organizationalUnit", "ou: people");
        passwords.forEach((user, password) -> {
            try {
                // Each user becomes uid=<name> under PEOPLE with the password stored as
                // userPassword, for example "alice" gives uid=alice,ou=people,dc=example,dc=com.
                server.add("dn: uid=" + user + "," + PEOPLE, "objectClass: inetOrgPerson", "uid: " + user, "cn: " + user, "sn: " + user, "userPassword: " + password);
            }
            catch (Exception e) {
                // forEach's lambda cannot throw a checked exception, so a failed add is rethrown
                // unchecked and aborts the constructor.
                throw new RuntimeException(e);
            }
        });
        server.startListening();
    }

    public String url()
    {
        return "ldap://localhost:" + server.getListenPort();
    }

    @Override
    public void close()
    {
        // true also closes connections that are still open.
        server.shutDown(true);
    }
}
