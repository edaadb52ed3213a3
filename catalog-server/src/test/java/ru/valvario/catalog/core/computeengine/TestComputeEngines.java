/*
 * Exercises the compute-engine HTTP API against one catalog server that all three tests share: the
 * local engine that exists without being created, a "valvario" engine pointed at a Trino protocol
 * stub, and a Spark engine whose installation is a folder of empty jar files. Each test registers
 * its engines with POST, reads them back with GET and runs the check endpoint; the valvario test
 * also renames, updates and deletes its engine. Because the server outlives each test, every test
 * uses its own engine names, and the listing checks use contains rather than exact lists.
 */
package ru.valvario.catalog.core.computeengine;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import ru.valvario.catalog.server.TestingCatalogServer;
import ru.valvario.catalog.stubs.TrinoProtocolStub;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class TestComputeEngines
{
    /**
     * Created once in setUp and closed in tearDown, so engines created by one test are still
     * listed while the others run.
     */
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
    public void testLocalEngine()
    {
        // The local engine is read by name with no POST before it, so it must be present on a
        // fresh server.
        JsonNode local = server.json("GET", "/v1/compute-engines/local", null);
        assertEquals("LOCAL", local.get("type").asText());
        // The operations are compared as an ordered list, so this assertion depends on the order
        // in which the server lists them.
        assertEquals(List.of("expire-snapshots", "remove-orphan-files"), names(local.get("operations"), "name"));
        assertTrue(server.json("GET", "/v1/compute-engines/local/check", null).get("engine-info").has("catalog-version"));
    }

    @Test
    public void testValvarioEngine()
    {
        // The stub stays open until the end of the try block, which also covers the rename and
        // delete steps, so every check call below can still reach it through its jdbcUrl.
        try (TrinoProtocolStub engine = new TrinoProtocolStub(Map.of())) {
            // The stub's jdbcUrl is passed as a property and is expected back verbatim from the
            // GET that follows.
            server.json("POST", "/v1/compute-engines", Map.of(
                    "compute-engine-name", "lake_sql",
                    "type", "valvario",
                    "description", "SQL engine",
                    "properties", Map.of("jdbcUrl", engine.jdbcUrl())));

            JsonNode info = server.json("GET", "/v1/compute-engines/lake_sql", null);
            assertEquals("VALVARIO", info.get("type").asText());
            assertEquals("SQL engine", info.get("description").asText());
            assertEquals(engine.jdbcUrl(), info.get("properties").get("jdbcUrl").asText());
            assertTrue(names(info.get("operations"), "name").contains("optimize"));
            assertTrue(names(server.json("GET", "/v1/compute-engines", null).get("items"), "compute-engine-name").containsAll(List.of("local", "lake_sql")));

            JsonNode check = server.json("GET", "/v1/compute-engines/lake_sql/check", null).get("engine-info");
            assertEquals(TrinoProtocolStub.VERSION, check.get("server-version").asText());
            // Compared as text, so this passes whether the server sends the JSON boolean false or
            // the string "false", because asText renders both the same way.
            assertEquals("false", check.get("maintenance-result-supported").asText());
            // The stub records each statement it received, and a "SELECT version()" among them
            // shows that the check really queried the engine.
            assertTrue(engine.statements().stream().anyMatch(statement -> statement.sql().equals("SELECT version()")));

            // Scalar changes are wrapped in {"value": ...} objects, while updated-properties is a
            // plain map; the rename, the description and the pool size change all go in one
            // request.
            server.json("POST", "/v1/compute-engines/lake_sql", Map.of(
                    "new-engine-name", Map.of("value", "lake_sql_2"),
                    "description", Map.of("value", "renamed"),
                    "updated-properties", Map.of("connectionPoolSize", "2")));
            info = server.json("GET", "/v1/compute-engines/lake_sql_2", null);
            assertEquals("renamed", info.get("description").asText());
            assertEquals("2", info.get("properties").get("connectionPoolSize").asText());
            // The old name now gives 404, so the rename moved the engine instead of copying it.
            assertEquals(404, server.request("GET", "/v1/compute-engines/lake_sql", null).statusCode());
            // The check still reaches the stub under the new name, so the connection properties
            // survived the rename.
            assertEquals(TrinoProtocolStub.VERSION, server.json("GET", "/v1/compute-engines/lake_sql_2/check", null).get("engine-info").get("server-version").asText());

            // An engine that a job and a policy rule use can be deleted: the job goes with it, the rule drops out
            server.json("POST", "/v1/file-systems", Map.of("file-system-name", "fs", "type", "local", "properties", Map.of("root-path", server.dataDir().toString())));
            // The catalog stores under the file system "fs" created just above, and the object
            // group targets this catalog; both exist only so that a job and a policy rule can
            // refer to the engine.
            server.json("POST", "/v1/iceberg-catalogs", Map.of("catalog-name", "lake", "file-system-name", "fs", "file-system-location", "local:///warehouse"));
            server.json("POST", "/v1/object-groups", Map.of("group-name", "everything", "catalog-name", "lake"));
            // The job and the rule share this one operation config, so both name the renamed
            // engine "lake_sql_2".
            Map<String, Object> optimize = Map.of("engine-name", "lake_sql_2", "operation-name", "optimize");
            server.json("POST", "/v1/maintenance/jobs", Map.of("job-name", "nightly", "operation-config", optimize,
                    "schedule-config", Map.of("schedule-expression", "0 3 * * *"), "target-object-group-name", "everything"));
            server.json("POST", "/v1/maintenance/policies", Map.of("policy-name", "upkeep", "target-object-group-name", "everything"));
            server.json("POST", "/v1/maintenance/policies/upkeep/rules", Map.of("operation-config", optimize,
                    "trigger", Map.of("guard", Map.of("commits-added", 1), "condition", "dataFiles > 10")));

            // The delete answers 204 even though a job and a rule still use the engine; the next
            // two assertions show what became of them.
            assertEquals(204, server.request("DELETE", "/v1/compute-engines/lake_sql_2", null).statusCode());
            assertEquals(404, server.request("GET", "/v1/maintenance/jobs/nightly", null).statusCode());
            // Listing the rules still works, so the policy itself remains and only its rule is
            // gone.
            assertEquals(0, server.json("GET", "/v1/maintenance/policies/upkeep/rules", null).get("items").size());
            assertEquals(404, server.request("GET", "/v1/compute-engines/lake_sql_2", null).statusCode());
            assertFalse(names(server.json("GET", "/v1/compute-engines", null).get("items"), "compute-engine-name").contains("lake_sql_2"));
        }
    }

    @Test
    public void testSparkEngine()
            throws Exception
    {
        // The check reads the Spark and Hadoop versions from the jar names of the Spark installation
        Path sparkHome = Files.createTempDirectory(server.dataDir(), "spark-home");
        // The jars folder is created first, because Files.createFile does not create missing
        // parent folders.
        Files.createDirectories(sparkHome.resolve("jars"));
        // The files are left empty; only their names carry the versions, and "3.5.6" is expected
        // back from the check below.
        Files.createFile(sparkHome.resolve("jars/spark-core_2.12-3.5.6.jar"));
        Files.createFile(sparkHome.resolve("jars/hadoop-client-api-3.3.4.jar"));

        // catalog.url points the engine back at this test server's own base URI.
        server.json("POST", "/v1/compute-engines", Map.of(
                "compute-engine-name", "spark",
                "type", "spark",
                "properties", Map.of(
                        "catalog.spark.master", "local[1]",
                        "catalog.url", server.baseUri().toString(),
                        "maintenance.engine.spark.home", sparkHome.toString())));
        JsonNode info = server.json("GET", "/v1/compute-engines/spark", null);
        assertEquals("SPARK", info.get("type").asText());
        assertTrue(names(info.get("operations"), "name").contains("rewrite-data-files"));
        assertEquals("3.5.6", server.json("GET", "/v1/compute-engines/spark/check", null).get("engine-info").get("spark.version").asText());
    }

    /**
     * Gathers the text of one field from each element of a JSON array, in array order. An empty
     * array gives an empty list, and an element without the field throws a NullPointerException,
     * because get returns null.
     */
    private static List<String> names(JsonNode items, String field)
    {
        List<String> names = new ArrayList<>();
        items.forEach(item -> names.add(item.get(field).asText()));
        return names;
    }
}
