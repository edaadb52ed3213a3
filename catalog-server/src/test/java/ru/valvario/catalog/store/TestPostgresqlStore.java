/*
 * Runs the test server on PostgreSQL instead of SQLite, reading the connection settings from three
 * environment variables and skipping when the URL is unset. It first drops the server's schema so
 * each run starts empty. It then creates a user and checks listing, lookup and the 409 answer to a
 * duplicate create.
 */
package ru.valvario.catalog.store;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;
import ru.valvario.catalog.server.TestingCatalogServer;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * The server on PostgreSQL: .ci/run starts a cluster on localhost and exports CATALOG_TEST_POSTGRESQL_URL, _USER, _PASSWORD.
 */
public class TestPostgresqlStore
{
    @Test
    public void testPrincipalsOnPostgresql()
            throws Exception
    {
        String url = System.getenv("CATALOG_TEST_POSTGRESQL_URL");
        // assumeTrue marks the test as skipped, not failed, when no database is configured.
        assumeTrue(url != null, "CATALOG_TEST_POSTGRESQL_URL is not set");
        String user = System.getenv("CATALOG_TEST_POSTGRESQL_USER");
        String password = System.getenv("CATALOG_TEST_POSTGRESQL_PASSWORD");
        try (Connection connection = DriverManager.getConnection(url, user, password)) {
            // CASCADE also drops the schema's tables, so an alice left by an earlier run cannot
            // make the first create answer 409 and fail json.
            connection.createStatement().execute("DROP SCHEMA IF EXISTS valvario_catalog CASCADE");
        }

        // Setting store.type to POSTGRESQL also makes TestingCatalogServer drop its SQLite path
        // default.
        Map<String, String> properties = Map.of(
                "store.type", "POSTGRESQL",
                "store.postgresql.jdbc-url", url,
                "store.postgresql.username", user,
                "store.postgresql.password", password);
        try (TestingCatalogServer server = new TestingCatalogServer(properties)) {
            Map<String, String> alice = Map.of("principal-name", "alice", "principal-type", "user", "password", "alice-secret");
            server.json("POST", "/v1/principals", alice);
            JsonNode list = server.json("GET", "/v1/principals", null);
            // The whole list is passed as the failure message, so a missing name shows what the
            // server returned.
            assertTrue(list.toString().contains("\"alice\""), list.toString());
            assertEquals("alice", server.json("GET", "/v1/principals/alice", null).get("principal-name").asText());
            // PostgreSQL's unique violation is told apart from other errors
            assertEquals(409, server.request("POST", "/v1/principals", alice).statusCode());
        }
    }
}
