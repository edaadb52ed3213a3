/*
 * Creates, through the Iceberg REST API, one namespace holding a plain table, a table marked for
 * CTE reuse and a table marked as a materialized view, then checks that the server's own JSON API
 * lists, searches, classifies and looks up these objects. The markings are properties only: table
 * properties set at creation plus snapshot summary entries set by an append, which is how the plan
 * and referenced tables reach the server. Writes go through RESTCatalog, reads through
 * server.json.
 */
package ru.valvario.catalog.iceberg.table;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.ImmutableMap;
import org.apache.iceberg.Schema;
import org.apache.iceberg.catalog.Namespace;
import org.apache.iceberg.catalog.TableIdentifier;
import org.apache.iceberg.rest.RESTCatalog;
import org.apache.iceberg.types.Types;
import org.junit.jupiter.api.Test;
import ru.valvario.catalog.server.TestingCatalogServer;
import ru.valvario.catalog.server.TestingIcebergCatalog;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class TestIcebergObjects
{
    private static final Schema SCHEMA = new Schema(Types.NestedField.required(1, "id", Types.LongType.get()));

    @Test
    public void testCatalogObjects()
            throws Exception
    {
        // Both resources open in one try and close in reverse, catalog before server. create
        // returns the root path restCatalog is given.
        try (TestingCatalogServer server = new TestingCatalogServer();
                RESTCatalog catalog = TestingIcebergCatalog.restCatalog(server, "cat", TestingIcebergCatalog.create(server, "cat"), false)) {
            catalog.createNamespace(Namespace.of("ns"), ImmutableMap.of("team", "a"));
            catalog.createTable(TableIdentifier.of("ns", "orders"), SCHEMA);
            // The TTL 3600000 lies between the two min-remaining-ttl values asked for below, 60000
            // and 7200000, so the first reuse lookup finds this table and the second finds none.
            // The append adds no files; it only commits a snapshot whose summary carries the plan.
            catalog.buildTable(TableIdentifier.of("ns", "cte1"), SCHEMA)
                    .withProperty("valvario-cte-ttl", "3600000")
                    .create()
                    .newAppend().set("valvario-cte-canonical-plan", "PLAN-1").commit();
            // The definition property makes this table a materialized view. The rewrite plan and
            // referenced table names ride on the snapshot summary, where the rewrite lookup below
            // reads them.
            catalog.buildTable(TableIdentifier.of("ns", "mv1"), SCHEMA)
                    .withProperty("valvario-mv-definition", "SELECT id FROM cat.ns.orders")
                    .create()
                    .newAppend()
                    .set("valvario-mv-rewrite-plan", "MV-PLAN")
                    .set("valvario-mv-rewrite-referenced-tables", "cat.ns.orders")
                    .commit();

            JsonNode namespaces = server.json("GET", "/v1/iceberg-namespaces?catalog=cat", null);
            assertEquals(List.of("ns"), namespaces.get("items").findValuesAsText("namespace-name"));
            JsonNode namespace = server.json("GET", "/v1/iceberg-catalogs/cat/namespaces/ns", null);
            assertEquals("a", namespace.get("properties").get("team").asText());

            JsonNode objects = server.json("GET", "/v1/iceberg-objects?catalog=cat&namespace=ns", null);
            // Sorted because listing order is not asserted.
            assertEquals(List.of("cte1", "mv1", "orders"), objects.get("items").findValuesAsText("object-name").stream().sorted().toList());
            assertEquals(List.of("orders"), server.json("GET", "/v1/iceberg-objects/search?search=ord", null).get("items").findValuesAsText("object-name"));
            // Filtered by catalog and type only, yet just mv1 comes back, so the materialized view
            // is classed apart from plain tables.
            assertEquals(List.of("mv1"), server.json("GET", "/v1/iceberg-objects?catalog=cat&objectType=valvario-materialized-view", null).get("items").findValuesAsText("object-name"));
            // The search by qualified prefix with type table returns cte1 and orders but not mv1:
            // the CTE table is still a table, the materialized view is not.
            assertEquals(List.of("cte1", "orders"), server.json("GET", "/v1/iceberg-objects/search?search=cat.ns.&objectType=table", null).get("items").findValuesAsText("object-name").stream().sorted().toList());
            JsonNode object = server.json("GET", "/v1/iceberg-catalogs/cat/namespaces/ns/objects/orders", null);
            assertEquals("cat", object.get("catalog-name").asText());
            assertTrue(object.get("metadata-location").asText().startsWith("local:///cat/ns/orders"), object.toString());

            // Asks for a table with the same canonical plan that still has at least 60000 of its
            // TTL left; cte1 qualifies.
            JsonNode cte = server.json("POST", "/v1/iceberg-catalogs/cat/cte-table-for-reuse", Map.of("canonical-plan", "PLAN-1", "min-remaining-ttl", 60_000));
            assertEquals("ns", cte.get("namespace-name").asText());
            assertEquals("cte1", cte.get("table-name").asText());
            // 7200000 exceeds cte1's whole TTL, so no table is returned and table-name is absent
            // from the body.
            cte = server.json("POST", "/v1/iceberg-catalogs/cat/cte-table-for-reuse", Map.of("canonical-plan", "PLAN-1", "min-remaining-ttl", 7_200_000));
            assertTrue(cte.path("table-name").isMissingNode(), cte.toString());

            // The fully qualified table name matches the referenced-tables entry of mv1; the
            // returned plan is the one from mv1's snapshot summary.
            JsonNode mvs = server.json("POST", "/v1/iceberg-catalogs/cat/materialized-views-for-rewrite", Map.of("table-names", List.of("cat.ns.orders")));
            assertEquals(1, mvs.get("items").size());
            assertEquals("mv1", mvs.get("items").get(0).get("materialized-view-name").asText());
            assertEquals("MV-PLAN", mvs.get("items").get(0).get("plan").asText());
        }
    }
}
