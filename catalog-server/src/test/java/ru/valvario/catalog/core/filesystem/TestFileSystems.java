package ru.valvario.catalog.core.filesystem;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import ru.valvario.catalog.server.TestingCatalogServer;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class TestFileSystems
{
    private static TestingCatalogServer server;

    @BeforeAll
    public static void setUp()
    {
        server = new TestingCatalogServer();
    }

    @AfterAll
    public static void tearDown()
            throws Exception
    {
        server.close();
    }

    @Test
    public void testLocalFileSystem(@TempDir Path root)
    {
        server.json("POST", "/v1/file-systems", Map.of(
                "file-system-name", "local_fs",
                "type", "local",
                "description", "a folder",
                "properties", Map.of("root-path", root.toString())));

        JsonNode info = server.json("GET", "/v1/file-systems/local_fs", null);
        assertEquals("LOCAL", info.get("type").asText());
        assertEquals("a folder", info.get("description").asText());
        assertEquals(root.toString(), info.get("properties").get("root-path").asText());
        assertEquals("local_fs", server.json("GET", "/v1/file-systems", null).get("items").get(0).get("file-system-name").asText());
        assertTrue(server.json("GET", "/v1/file-systems/local_fs/check", null).get("success").asBoolean());

        server.json("POST", "/v1/file-systems/local_fs", Map.of(
                "file-system-name", Map.of("value", "local_fs2"),
                "description", Map.of("value", "renamed")));
        info = server.json("GET", "/v1/file-systems/local_fs2", null);
        assertEquals("renamed", info.get("description").asText());
        assertEquals(404, server.request("GET", "/v1/file-systems/local_fs", null).statusCode());

        // a root path that is no folder is refused, on create and on update
        assertEquals(400, server.request("POST", "/v1/file-systems", Map.of(
                "file-system-name", "bad_fs",
                "type", "local",
                "properties", Map.of("root-path", root.resolve("missing").toString()))).statusCode());
        assertEquals(400, server.request("POST", "/v1/file-systems/local_fs2", Map.of(
                "updated-properties", Map.of("root-path", root.resolve("missing").toString()))).statusCode());
        assertEquals(409, server.request("POST", "/v1/file-systems", Map.of(
                "file-system-name", "local_fs2",
                "type", "local",
                "properties", Map.of("root-path", root.toString()))).statusCode());

        server.json("DELETE", "/v1/file-systems/local_fs2", null);
        assertEquals(404, server.request("GET", "/v1/file-systems/local_fs2", null).statusCode());
        assertEquals(List.of(), server.json("GET", "/v1/file-systems", null).get("items").findValuesAsText("file-system-name"));
    }
}
