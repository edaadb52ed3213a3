/*
 * Exercises the namespace handling of the catalog's Iceberg REST API through the standard
 * RESTCatalog client against a fresh catalog "lake": create with properties, list, exists, load,
 * set and remove properties, and drop. It also checks that server errors surface as Iceberg
 * exceptions, for dropping a namespace that still holds a table, creating a table in a missing
 * namespace, and loading a dropped namespace.
 */
package ru.valvario.catalog.iceberg;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import org.apache.iceberg.Schema;
import org.apache.iceberg.catalog.Namespace;
import org.apache.iceberg.catalog.TableIdentifier;
import org.apache.iceberg.exceptions.NamespaceNotEmptyException;
import org.apache.iceberg.exceptions.NoSuchNamespaceException;
import org.apache.iceberg.rest.RESTCatalog;
import org.apache.iceberg.types.Types;
import org.junit.jupiter.api.Test;
import ru.valvario.catalog.server.TestingCatalogServer;
import ru.valvario.catalog.server.TestingIcebergCatalog;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class TestIcebergRestNamespaces
{
    @Test
    public void testConfigAndNamespaces()
            throws Exception
    {
        try (TestingCatalogServer server = new TestingCatalogServer()) {
            Path root = TestingIcebergCatalog.create(server, "lake");
            try (RESTCatalog catalog = TestingIcebergCatalog.restCatalog(server, "lake", root, true)) {
                // A newly created catalog lists no namespaces.
                assertEquals(List.of(), catalog.listNamespaces());

                Namespace sales = Namespace.of("sales");
                catalog.createNamespace(sales, ImmutableMap.of("owner", "team"));
                assertEquals(List.of(sales), catalog.listNamespaces());
                assertTrue(catalog.namespaceExists(sales));
                Map<String, String> metadata = catalog.loadNamespaceMetadata(sales);
                assertEquals("team", metadata.get("owner"));

                // setProperties merges into the existing properties, so owner stays until the
                // removal on the next line.
                assertTrue(catalog.setProperties(sales, ImmutableMap.of("tier", "gold")));
                catalog.removeProperties(sales, ImmutableSet.of("owner"));
                metadata = catalog.loadNamespaceMetadata(sales);
                assertEquals("gold", metadata.get("tier"));
                assertFalse(metadata.containsKey("owner"));

                // errors reach the client as the Iceberg exceptions they stand for
                TableIdentifier orders = TableIdentifier.of("sales", "orders");
                catalog.createTable(orders, new Schema(Types.NestedField.required(1, "id", Types.LongType.get())));
                // The table keeps sales non-empty, so the drop is refused; the table is dropped
                // afterwards so the namespace can go.
                assertThrows(NamespaceNotEmptyException.class, () -> catalog.dropNamespace(sales));
                // Namespace "other" was never created.
                assertThrows(NoSuchNamespaceException.class, () -> catalog.createTable(TableIdentifier.of("other", "orders"), new Schema()));
                catalog.dropTable(orders);

                // Once empty, the namespace drops with true, and afterwards it no longer exists
                // and loading it throws.
                assertTrue(catalog.dropNamespace(sales));
                assertFalse(catalog.namespaceExists(sales));
                assertThrows(NoSuchNamespaceException.class, () -> catalog.loadNamespaceMetadata(sales));
            }
        }
    }
}
