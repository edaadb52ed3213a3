/*
 * Exercises the Iceberg catalog management HTTP API of the test server: a local file system is
 * registered on a temporary folder, then a catalog on it is created, read, listed, checked,
 * updated, refused in error cases and deleted. The catalog's location points into that file
 * system, and the check endpoint succeeds only while the location exists. server.json is used
 * where a parsed body is read, server.request where only the status code matters.
 */
package ru.valvario.catalog.iceberg.catalog;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import ru.valvario.catalog.server.TestingCatalogServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class TestIcebergCatalogs
{
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Test
    public void testIcebergCatalogs(@TempDir Path root)
            throws Exception
    {
        // The check at the first /check call needs this folder to exist under the file system's
        // root.
        Files.createDirectory(root.resolve("warehouse"));
        try (TestingCatalogServer server = new TestingCatalogServer()) {
            server.json("POST", "/v1/file-systems", Map.of(
                    "file-system-name", "fs",
                    "type", "local",
                    "properties", Map.of("root-path", root.toString())));

            server.json("POST", "/v1/iceberg-catalogs", Map.of(
                    "catalog-name", "cat",
                    "description", "first",
                    "file-system-name", "fs",
                    "file-system-location", "local:///warehouse",
                    "properties", Map.of("a", "1", "b", "2")));
            JsonNode info = server.json("GET", "/v1/iceberg-catalogs/cat", null);
            assertEquals("first", info.get("description").asText());
            assertEquals("fs", info.get("file-system-name").asText());
            assertEquals("local:///warehouse", info.get("file-system-location").asText());
            // Converting to a Map makes the comparison independent of JSON key order.
            assertEquals(Map.of("a", "1", "b", "2"), MAPPER.convertValue(info.get("properties"), Map.class));
            assertEquals(List.of("cat"), server.json("GET", "/v1/iceberg-catalogs", null).get("items").findValuesAsText("catalog-name"));
            assertTrue(server.json("GET", "/v1/iceberg-catalogs/cat/check", null).get("success").asBoolean());

            // Scalar changes are wrapped as {"value": ...}. Properties are merged and then
            // removed: {a=1, b=2} with c=3 added and a removed gives {b=2, c=3}. The catalog-name
            // change renames it, so the old name answers 404.
            server.json("POST", "/v1/iceberg-catalogs/cat", Map.of(
                    "catalog-name", Map.of("value", "cat2"),
                    "description", Map.of("value", "second"),
                    "file-system-location", Map.of("value", "local:///missing"),
                    "updated-properties", Map.of("c", "3"),
                    "removed-properties", Set.of("a")));
            assertEquals(404, server.request("GET", "/v1/iceberg-catalogs/cat", null).statusCode());
            info = server.json("GET", "/v1/iceberg-catalogs/cat2", null);
            assertEquals("second", info.get("description").asText());
            assertEquals("local:///missing", info.get("file-system-location").asText());
            assertEquals(Map.of("b", "2", "c", "3"), MAPPER.convertValue(info.get("properties"), Map.class));

            // the check reads the default location, which is missing now
            assertEquals(422, server.request("GET", "/v1/iceberg-catalogs/cat2/check", null).statusCode());
            // a location of another file system's scheme, or an unknown file system, is refused
            assertEquals(400, server.request("POST", "/v1/iceberg-catalogs", Map.of(
                    "catalog-name", "bad", "file-system-name", "fs", "file-system-location", "s3://bucket/warehouse")).statusCode());
            // A file system name that does not exist gives 404, distinct from the 400 for a
            // mismatched location scheme.
            assertEquals(404, server.request("POST", "/v1/iceberg-catalogs", Map.of(
                    "catalog-name", "bad", "file-system-name", "nofs")).statusCode());
            // cat2 already exists after the rename, so creating it again is a conflict even though
            // the request is otherwise valid.
            assertEquals(409, server.request("POST", "/v1/iceberg-catalogs", Map.of(
                    "catalog-name", "cat2", "file-system-name", "fs")).statusCode());

            // After deletion the name is 404 and the listing is empty.
            server.json("DELETE", "/v1/iceberg-catalogs/cat2", null);
            assertEquals(404, server.request("GET", "/v1/iceberg-catalogs/cat2", null).statusCode());
            assertEquals(List.of(), server.json("GET", "/v1/iceberg-catalogs", null).get("items").findValuesAsText("catalog-name"));
        }
    }
}
