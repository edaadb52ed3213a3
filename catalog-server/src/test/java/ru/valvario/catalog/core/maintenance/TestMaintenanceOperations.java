/*
 * Runs maintenance operations on demand through the REST API on two kinds of engines and checks
 * both their recorded results and their effects. testLocalEngine expires snapshots and removes
 * orphan files with the local engine while the server clock runs two days ahead, then inspects the
 * table's snapshots and files. testValvarioEngine registers a SQL compute engine backed by a
 * protocol stub, checks the exact statements and session properties sent to it, and cancels an
 * operation the stub holds. start posts a request and returns its operation id, and awaitOperation
 * then polls until that operation completes.
 */
package ru.valvario.catalog.core.maintenance;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.Iterables;
import org.apache.iceberg.Table;
import org.apache.iceberg.rest.RESTCatalog;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import ru.valvario.catalog.CurrentTimeSupplier;
import ru.valvario.catalog.server.TestingCatalogServer;
import ru.valvario.catalog.stubs.TrinoProtocolStub;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.valvario.catalog.core.maintenance.MaintenanceTestTables.await;
import static ru.valvario.catalog.core.maintenance.MaintenanceTestTables.awaitOperation;
import static ru.valvario.catalog.core.maintenance.MaintenanceTestTables.createCatalog;
import static ru.valvario.catalog.core.maintenance.MaintenanceTestTables.createTable;
import static ru.valvario.catalog.core.maintenance.MaintenanceTestTables.dataFile;
import static ru.valvario.catalog.core.maintenance.MaintenanceTestTables.exists;

public class TestMaintenanceOperations
{
    private static TestingCatalogServer server;
    private static RESTCatalog catalog;

    @BeforeAll
    public static void setUp()
    {
        server = new TestingCatalogServer();
        catalog = createCatalog(server, "lake");
    }

    @AfterAll
    public static void tearDown()
            throws Exception
    {
        catalog.close();
        server.close();
    }

    @Test
    public void testLocalEngine()
    {
        Table table = createTable(catalog, "sales", "orders");
        // Captured before expiry so that a later check can confirm the first snapshot's manifest
        // list was deleted along with it.
        String expiredManifestList = Iterables.get(table.snapshots(), 0).manifestListLocation();
        // The path of a file created for the table, kept so that a later check can confirm orphan
        // removal deleted it.
        String orphan = dataFile(table, "orphan").location();
        // This group holds only the table orders, through an item that names both namespace and
        // object.
        server.json("POST", "/v1/object-groups", Map.of("group-name", "orders", "catalog-name", "lake"));
        server.json("POST", "/v1/object-groups/orders/items", Map.of("namespace-name", "sales", "object-name", "orders"));

        // Snapshots and orphan files qualify once they are older than a day: the clock runs two days ahead
        server.getInstance(CurrentTimeSupplier.class).setSupplier(() -> System.currentTimeMillis() + TimeUnit.DAYS.toMillis(2));
        JsonNode expire;
        JsonNode removeOrphans;
        try {
            // older-than counts days, which matches the '7d' seen with the SQL engine, and the
            // request targets the group rather than the table.
            expire = awaitOperation(server, start(Map.of("engine-name", "local", "operation-name", "expire-snapshots", "parameters", Map.of("older-than", "1", "retain-last", "1")),
                    Map.of("target-object-group-name", "orders")));
            // Gives no engine-name, yet the recorded config below reports local; this request
            // targets the table directly by catalog, namespace and object.
            removeOrphans = awaitOperation(server, start(Map.of("operation-name", "remove-orphan-files", "parameters", Map.of("older-than", "1")),
                    Map.of("target-catalog-name", "lake", "target-namespace-name", "sales", "target-object-name", "orders")));
        }
        finally {
            server.getInstance(CurrentTimeSupplier.class).setSupplier(CurrentTimeSupplier.DEFAULT);
        }
        assertFalse(expire.hasNonNull("error"), expire.toString());
        // Two snapshots expired and, after refresh, one remains, so the table had three.
        assertEquals("2", expire.get("result").get("expired-snapshots").asText(), expire.toString());
        assertEquals("1", expire.get("result").get("system.processed-objects").asText());
        assertEquals("orders", expire.get("target-object-group-name").asText());
        assertFalse(removeOrphans.hasNonNull("error"), removeOrphans.toString());
        assertEquals("1", removeOrphans.get("result").get("deleted-files").asText(), removeOrphans.toString());
        assertEquals("local", removeOrphans.get("operation-config").get("engine-name").asText());
        assertEquals("orders", removeOrphans.get("target-object-name").asText());

        // Reloads metadata so the snapshot count reflects the expiry done on the server.
        table.refresh();
        assertEquals(1, Iterables.size(table.snapshots()));
        // a.parquet is expected gone after the expiry, while c.parquet is expected to remain.
        assertFalse(exists(table, table.location() + "/data/a.parquet"));
        assertFalse(exists(table, expiredManifestList));
        assertFalse(exists(table, orphan));
        assertTrue(exists(table, table.location() + "/data/c.parquet"));

        List<String> listed = ids(server.json("GET", "/v1/maintenance/operations", null));
        assertTrue(listed.containsAll(List.of(expire.get("operation-id").asText(), removeOrphans.get("operation-id").asText())), listed.toString());
        // The per-object listing holds only the operation that named orders directly; the expiry
        // targeted the group and does not appear there.
        assertEquals(List.of(removeOrphans.get("operation-id").asText()), ids(server.json("GET", "/v1/iceberg-catalogs/lake/namespaces/sales/objects/orders/maintenance/operations", null)));
    }

    @Test
    public void testValvarioEngine()
    {
        createTable(catalog, "sales", "items");
        // The engine knows the session property that makes table procedures return their results
        try (TrinoProtocolStub engine = new TrinoProtocolStub(Map.of("valvario_table_execute_result_enabled", "false"))) {
            // Registers the stub as compute engine lake_sql through its JDBC URL.
            server.json("POST", "/v1/compute-engines", Map.of("compute-engine-name", "lake_sql", "type", "valvario", "properties", Map.of("jdbcUrl", engine.jdbcUrl())));
            Map<String, String> target = Map.of("target-catalog-name", "lake", "target-namespace-name", "sales", "target-object-name", "items");
            // older-than 7 becomes the retention '7d', and engine-config catalog iceberg qualifies
            // the table as iceberg.sales.items.
            JsonNode operation = awaitOperation(server, start(Map.of("engine-name", "lake_sql", "engine-config", Map.of("catalog", "iceberg"), "operation-name", "expire-snapshots", "parameters", Map.of("older-than", "7")), target));
            assertFalse(operation.hasNonNull("error"), operation.toString());
            assertEquals("0", operation.get("result").get("expired-snapshots").asText(), operation.toString());
            // Each expected statement carries the session properties in force when it was sent;
            // the minimum retention is set before EXECUTE and reset after it, so it covers only
            // that call.
            Map<String, String> results = Map.of("valvario_table_execute_result_enabled", "true");
            Map<String, String> retention = Map.of("valvario_table_execute_result_enabled", "true", "iceberg.expire_snapshots_min_retention", "7d");
            assertEquals(List.of(
                            new TrinoProtocolStub.Statement("SHOW SESSION LIKE 'valvario_table_execute_result_enabled'", Map.of()),
                            new TrinoProtocolStub.Statement("SET SESSION valvario_table_execute_result_enabled=true", Map.of()),
                            new TrinoProtocolStub.Statement("SET SESSION iceberg.expire_snapshots_min_retention = '7d'", results),
                            new TrinoProtocolStub.Statement("ALTER TABLE iceberg.sales.items EXECUTE expire_snapshots(retention_threshold => '7d')", retention),
                            new TrinoProtocolStub.Statement("RESET SESSION iceberg.expire_snapshots_min_retention", retention)),
                    engine.statements());

            // A running operation is cancelled at once, while the engine still holds its statement
            engine.hold();
            String operationId = start(Map.of("engine-name", "lake_sql", "operation-name", "optimize-manifests"), target);
            // The expiry above sent five statements, so a sixth means the optimize-manifests
            // statement has reached the engine and is being held.
            await(() -> engine.statements().size() == 6);
            assertFalse(server.json("GET", "/v1/maintenance/operations/" + operationId, null).hasNonNull("completed-at"));
            assertEquals(204, server.request("DELETE", "/v1/maintenance/operations/" + operationId, null).statusCode());
            operation = awaitOperation(server, operationId);
            // The error names the principal that issued the DELETE.
            assertEquals("Cancelled by \"root\"", operation.get("error").asText(), operation.toString());
            // Lets the held statement finish so the stub is not left blocked when it closes.
            engine.release();
        }
    }

    private static String start(Map<String, Object> operationConfig, Map<String, String> target)
    {
        // Copied into a HashMap because the Map.of target cannot be modified; the target fields
        // sit at the top level beside operation-config.
        Map<String, Object> request = new java.util.HashMap<>(target);
        request.put("operation-config", operationConfig);
        // Returns the new operation's id without waiting; callers await completion themselves.
        return server.json("POST", "/v1/maintenance/operations", request).get("operation-id").asText();
    }

    private static List<String> ids(JsonNode list)
    {
        List<String> ids = new java.util.ArrayList<>();
        // Keeps the order of the server's listing.
        list.get("items").forEach(item -> ids.add(item.get("operation-id").asText()));
        return ids;
    }
}
