/*
 * Takes a local event listener through its whole life over HTTP on a server of its own, and reads
 * the log file to see which actions produced events. Creating a principal must log a principal
 * event and an authentication event, an update must send later events to the new file, and after
 * deletion no more events are written. Each step depends on the state left by the one before, so
 * the calls must run in this order.
 */
package ru.valvario.catalog.core.eventlistener;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;
import ru.valvario.catalog.server.TestingCatalogServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class TestEventListeners
{
    /**
     * A local event listener is created, listed, read, changed and dropped over HTTP, and the
     * events of the actions in between land in its file.
     */
    @Test
    public void testLocalEventListener()
            throws Exception
    {
        // The server is private to this test and closed by try-with-resources, so no listener is
        // left behind for other tests.
        try (TestingCatalogServer server = new TestingCatalogServer()) {
            // The folder is created before the listener is registered, so the listener gets an
            // existing directory.
            Path logDirectory = Files.createDirectories(server.dataDir().resolve("audit"));
            server.json("POST", "/v1/event-listeners", Map.of(
                    "event-listener-name", "audit",
                    "type", "local",
                    "description", "audit log",
                    "properties", Map.of("log-directory", logDirectory.toString(), "log-file", "audit.log")));

            JsonNode listener = server.json("GET", "/v1/event-listeners/audit", null);
            assertEquals("local", listener.get("type").asText());
            assertEquals("audit.log", listener.get("properties").get("log-file").asText());
            // Index 0 is enough here because the fresh server holds only this one listener.
            assertEquals("audit", server.json("GET", "/v1/event-listeners", null).get("items").get(0).get("event-listener-name").asText());

            server.json("POST", "/v1/principals", Map.of("principal-name", "alice", "principal-type", "USER", "password", "alice-secret"));
            // The file is read right after the POST returns, with no waiting, so the test relies
            // on the event already being written by then.
            String events = Files.readString(logDirectory.resolve("audit.log"));
            assertTrue(events.contains("\"event\":\"PRINCIPAL_EVENT\""), events);
            assertTrue(events.contains("\"subjectPrincipalName\":\"alice\""), events);
            // Authentication events name the caller's address
            assertTrue(events.contains("\"event\":\"AUTHENTICATION_EVENT\""), events);
            assertFalse(events.contains("\"remoteAddress\":null"), events);

            // The listener is rebuilt with its new file; events go there from then on
            JsonNode update = server.json("POST", "/v1/event-listeners/audit", Map.of(
                    "description", Map.of("value", "renamed file"),
                    "updated-properties", Map.of("log-file", "audit2.log")));
            // The update response must report updated as true, and its full text is shown if it
            // does not.
            assertTrue(update.get("updated").asBoolean(), update.toString());
            assertEquals("renamed file", server.json("GET", "/v1/event-listeners/audit", null).get("description").asText());
            server.json("POST", "/v1/principals", Map.of("principal-name", "bob", "principal-type", "ROLE"));
            assertTrue(Files.readString(logDirectory.resolve("audit2.log")).contains("\"subjectPrincipalName\":\"bob\""));

            assertEquals(204, server.request("DELETE", "/v1/event-listeners/audit", null).statusCode());
            assertEquals(404, server.request("GET", "/v1/event-listeners/audit", null).statusCode());
            server.json("POST", "/v1/principals", Map.of("principal-name", "carol", "principal-type", "ROLE"));
            // audit2.log still exists from bob's event, so readString succeeds, and carol's
            // absence shows that the deleted listener no longer writes.
            assertFalse(Files.readString(logDirectory.resolve("audit2.log")).contains("carol"));
        }
    }
}
