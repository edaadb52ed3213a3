/*
 * Creates, reads, replaces, renames and drops one SQL view through a REST catalog served by an
 * in-process test server, checking the stored SQL, a property and the version number after each
 * step. The sql helper reads the first representation of the current version; each builder call
 * here adds a single query, so that representation is the one the test wrote.
 */
package ru.valvario.catalog.iceberg;

import org.apache.iceberg.Schema;
import org.apache.iceberg.catalog.Namespace;
import org.apache.iceberg.catalog.TableIdentifier;
import org.apache.iceberg.exceptions.NoSuchViewException;
import org.apache.iceberg.rest.RESTCatalog;
import org.apache.iceberg.types.Types;
import org.apache.iceberg.view.SQLViewRepresentation;
import org.apache.iceberg.view.View;
import org.junit.jupiter.api.Test;
import ru.valvario.catalog.server.TestingCatalogServer;
import ru.valvario.catalog.server.TestingIcebergCatalog;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class TestIcebergRestViews
{
    private static final Schema SCHEMA = new Schema(Types.NestedField.required(1, "id", Types.LongType.get()));

    @Test
    public void testViews()
            throws Exception
    {
        try (TestingCatalogServer server = new TestingCatalogServer()) {
            Path root = TestingIcebergCatalog.create(server, "lake");
            try (RESTCatalog catalog = TestingIcebergCatalog.restCatalog(server, "lake", root, false)) {
                Namespace db = Namespace.of("db");
                catalog.createNamespace(db);
                TableIdentifier identifier = TableIdentifier.of("db", "recent");
                // The dialect string is the key the SQL text is stored under; the property
                // "comment" is checked right after loading.
                catalog.buildView(identifier)
                        .withSchema(SCHEMA)
                        .withDefaultNamespace(db)
                        .withQuery("trino", "SELECT id FROM db.events")
                        .withProperty("comment", "first")
                        .create();
                assertEquals(List.of(identifier), catalog.listViews(db));
                assertTrue(catalog.viewExists(identifier));

                View view = catalog.loadView(identifier);
                assertEquals("SELECT id FROM db.events", sql(view));
                assertEquals("first", view.properties().get("comment"));

                // replace keeps the view and adds a new version. Versions are numbered from 1, so
                // one replace leaves version 2 current, as asserted below.
                catalog.buildView(identifier)
                        .withSchema(SCHEMA)
                        .withDefaultNamespace(db)
                        .withQuery("trino", "SELECT id FROM db.events WHERE id > 0")
                        .replace();
                view = catalog.loadView(identifier);
                assertEquals("SELECT id FROM db.events WHERE id > 0", sql(view));
                assertEquals(2, view.currentVersion().versionId());

                TableIdentifier renamed = TableIdentifier.of("db", "latest");
                // The old identifier disappears while the view's current version, and so its SQL,
                // moves to the new name unchanged.
                catalog.renameView(identifier, renamed);
                assertFalse(catalog.viewExists(identifier));
                assertEquals("SELECT id FROM db.events WHERE id > 0", sql(catalog.loadView(renamed)));

                // dropView returns true because the view existed. Afterwards the namespace lists
                // no views and loading the name throws NoSuchViewException.
                assertTrue(catalog.dropView(renamed));
                assertEquals(List.of(), catalog.listViews(db));
                assertThrows(NoSuchViewException.class, () -> catalog.loadView(renamed));
            }
        }
    }

    private static String sql(View view)
    {
        // The cast holds because only SQL queries were added to the view. getFirst is the Java 21
        // List method.
        return ((SQLViewRepresentation) view.currentVersion().representations().getFirst()).sql();
    }
}
