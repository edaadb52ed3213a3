/*
 * Checks object groups over a catalog. A group's items name a single object, a whole namespace or
 * every namespace, and the group resolves them to tables for listing and search. The test creates
 * tables ns1.alpha, ns1.beta and ns2.gamma, builds a group from one object plus namespace ns2,
 * renames it and removes items. It also checks the errors for an item with no namespace, a missing
 * object and another group's item. Object lists are compared sorted, because no server order is
 * asserted.
 */
package ru.valvario.catalog.core.objectgroup;

import com.fasterxml.jackson.databind.JsonNode;
import org.apache.iceberg.Schema;
import org.apache.iceberg.catalog.Namespace;
import org.apache.iceberg.catalog.TableIdentifier;
import org.apache.iceberg.rest.RESTCatalog;
import org.apache.iceberg.types.Types;
import org.junit.jupiter.api.Test;
import ru.valvario.catalog.server.TestingCatalogServer;
import ru.valvario.catalog.server.TestingIcebergCatalog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

public class TestObjectGroups
{
    @Test
    public void testObjectGroups()
            throws Exception
    {
        // Both resources close in reverse order, the catalog before the server.
        try (TestingCatalogServer server = new TestingCatalogServer();
                RESTCatalog catalog = TestingIcebergCatalog.restCatalog(server, "cat", TestingIcebergCatalog.create(server, "cat"), false)) {
            Schema schema = new Schema(Types.NestedField.required(1, "id", Types.LongType.get()));
            for (String name : List.of("ns1.alpha", "ns1.beta", "ns2.gamma")) {
                TableIdentifier table = TableIdentifier.parse(name);
                // ns1 holds two tables, so its namespace is created only the first time.
                if (!catalog.namespaceExists(table.namespace())) {
                    catalog.createNamespace(table.namespace());
                }
                catalog.createTable(table, schema);
            }

            // a group made with one object, then a whole namespace added
            server.json("POST", "/v1/object-groups", Map.of(
                    "group-name", "grp", "catalog-name", "cat", "description", "some", "namespace-name", "ns1", "object-name", "alpha"));
            server.json("POST", "/v1/object-groups/grp/items", Map.of("namespace-name", "ns2"));
            JsonNode items = server.json("GET", "/v1/object-groups/grp/items", null).get("items");
            // a namespace item shows its object as "*"
            List<String> itemNames = new ArrayList<>();
            items.forEach(item -> itemNames.add(item.get("namespace-name").asText() + "." + item.get("object-name").asText()));
            assertEquals(List.of("ns1.alpha", "ns2.*"), itemNames.stream().sorted().toList());
            // beta is absent: only alpha came from ns1, while ns2 contributes every table it
            // holds.
            assertEquals(List.of("alpha", "gamma"), objectNames(server, "/v1/object-groups/grp/objects"));
            // Picks the ns2 item whatever order the listing returned.
            String ns2Item = items.get(items.get(0).get("namespace-name").asText().equals("ns2") ? 0 : 1).get("item-id").asText();
            assertEquals(List.of("gamma"), objectNames(server, "/v1/object-groups/grp/objects?itemId=" + ns2Item));
            // Search matches a name prefix, with or without the catalog in front.
            assertEquals(List.of("gamma"), objectNames(server, "/v1/object-groups/grp/objects/search?search=ns2."));
            assertEquals(List.of("alpha"), objectNames(server, "/v1/object-groups/grp/objects/search?search=cat.ns1.al"));

            // Changed fields are wrapped in value objects, and the catalog stays as created.
            server.json("POST", "/v1/object-groups/grp", Map.of("group-name", Map.of("value", "grp2"), "description", Map.of("value", "other")));
            JsonNode group = server.json("GET", "/v1/object-groups/grp2", null);
            assertEquals("cat", group.get("catalog-name").asText());
            assertEquals("other", group.get("description").asText());
            assertEquals(404, server.request("GET", "/v1/object-groups/grp", null).statusCode());

            // Removing the namespace item drops gamma from the resolved objects.
            server.json("DELETE", "/v1/object-groups/grp2/items/" + ns2Item, null);
            assertEquals(List.of("alpha"), objectNames(server, "/v1/object-groups/grp2/objects"));

            // a group over the whole catalog ("*"), and items that name nothing or a missing object
            server.json("POST", "/v1/object-groups", Map.of("group-name", "all", "catalog-name", "cat", "namespace-name", "*"));
            assertEquals(List.of("alpha", "beta", "gamma"), objectNames(server, "/v1/object-groups/all/objects"));
            // another group's item is not found under this group, and stays in its own
            String alphaItem = items.get(items.get(0).get("item-id").asText().equals(ns2Item) ? 1 : 0).get("item-id").asText();
            // Item ids belong to their group: deleting through all returns 404, and grp2 keeps
            // alpha.
            assertEquals(404, server.request("DELETE", "/v1/object-groups/all/items/" + alphaItem, null).statusCode());
            assertEquals(List.of("alpha"), objectNames(server, "/v1/object-groups/grp2/objects"));
            assertEquals(List.of("all", "grp2"), server.json("GET", "/v1/object-groups", null).get("items").findValuesAsText("group-name").stream().sorted().toList());
            // An item without a namespace name is rejected as a bad request.
            assertEquals(400, server.request("POST", "/v1/object-groups/all/items", Map.of("object-name", "alpha")).statusCode());
            // An object item must name an existing table.
            assertEquals(404, server.request("POST", "/v1/object-groups/all/items", Map.of("namespace-name", "ns1", "object-name", "nothing")).statusCode());

            server.json("DELETE", "/v1/object-groups/grp2", null);
            assertEquals(404, server.request("GET", "/v1/object-groups/grp2", null).statusCode());
        }
    }

    private static List<String> objectNames(TestingCatalogServer server, String path)
    {
        // Collects every object-name in the items and sorts them, so callers can compare lists
        // whatever order the server returns.
        return server.json("GET", path, null).get("items").findValuesAsText("object-name").stream().sorted().toList();
    }
}
