/*
 * Checks the catalog's objects endpoint, which loads either a table or a view under one name. A
 * RESTCatalog creates namespace db with table events and view recent. A separate Iceberg
 * HTTPClient then requests db/objects/<name> and reads LoadObjectResponse; it sends Basic admin
 * credentials and uses a mapper holding both Iceberg's and ValvaRioRESTSerializers. A table answer
 * must carry only table metadata, a view answer only view metadata, a missing name an empty
 * answer, and a missing namespace must raise NoSuchNamespaceException.
 */
package ru.valvario.catalog.iceberg;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import org.apache.iceberg.Schema;
import org.apache.iceberg.Table;
import org.apache.iceberg.catalog.Namespace;
import org.apache.iceberg.catalog.TableIdentifier;
import org.apache.iceberg.exceptions.NoSuchNamespaceException;
import org.apache.iceberg.rest.ErrorHandlers;
import org.apache.iceberg.rest.HTTPClient;
import org.apache.iceberg.rest.RESTCatalog;
import org.apache.iceberg.rest.RESTSerializers;
import org.apache.iceberg.rest.auth.AuthSession;
import org.apache.iceberg.types.Types;
import org.apache.iceberg.view.View;
import org.junit.jupiter.api.Test;
import ru.valvario.catalog.server.TestingCatalogServer;
import ru.valvario.catalog.server.TestingIcebergCatalog;

import java.nio.file.Path;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.valvario.catalog.server.TestingCatalogServer.ADMIN;
import static ru.valvario.catalog.server.TestingCatalogServer.ADMIN_PASSWORD;
import static ru.valvario.catalog.server.TestingCatalogServer.basic;

public class TestIcebergObjectLoad
{
    /**
     * A single required long column, used by both the table and the view.
     */
    private static final Schema SCHEMA = new Schema(Types.NestedField.required(1, "id", Types.LongType.get()));

    @Test
    public void testLoadObject()
            throws Exception
    {
        try (TestingCatalogServer server = new TestingCatalogServer()) {
            Path root = TestingIcebergCatalog.create(server, "lake");
            // JSON field names are mapped in kebab-case, and unknown fields are skipped rather
            // than failing the read.
            ObjectMapper mapper = new ObjectMapper()
                    .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                    .setPropertyNamingStrategy(PropertyNamingStrategies.KEBAB_CASE);
            RESTSerializers.registerAll(mapper);
            // Iceberg's serializers cover the standard REST types, and ValvaRioRESTSerializers
            // adds the catalog's own on the same mapper.
            ValvaRioRESTSerializers.registerAll(mapper);
            // AuthSession.EMPTY adds no auth of its own, so the fixed Authorization header alone
            // authenticates each request as admin.
            try (RESTCatalog catalog = TestingIcebergCatalog.restCatalog(server, "lake", root, false);
                    HTTPClient client = HTTPClient.builder(Map.of())
                            .uri(server.baseUri().resolve("/catalog/iceberg/v1/lake/namespaces/").toString())
                            .withHeader("Authorization", basic(ADMIN, ADMIN_PASSWORD))
                            .withObjectMapper(mapper)
                            .withAuthSession(AuthSession.EMPTY)
                            .build()) {
                catalog.createNamespace(Namespace.of("db"));
                Table table = catalog.createTable(TableIdentifier.of("db", "events"), SCHEMA);
                View view = catalog.buildView(TableIdentifier.of("db", "recent"))
                        .withSchema(SCHEMA)
                        .withDefaultNamespace(Namespace.of("db"))
                        .withQuery("trino", "SELECT id FROM db.events")
                        .create();

                // tableErrorHandler turns error answers into Iceberg exceptions, which the last
                // assertion relies on.
                LoadObjectResponse loaded = client.get("db/objects/events", LoadObjectResponse.class, Map.of(), ErrorHandlers.tableErrorHandler());
                assertEquals(TableIdentifier.of("db", "events"), loaded.identifier());
                // The table UUID is checked through the LoadTableResponse form of the answer, and
                // the location through tableMetadata directly.
                assertEquals(table.uuid().toString(), loaded.asLoadTableResponse().orElseThrow().tableMetadata().uuid());
                assertEquals(table.location(), loaded.tableMetadata().orElseThrow().location());
                assertTrue(loaded.viewMetadata().isEmpty());

                // For the view, the answer holds view metadata and no table metadata.
                loaded = client.get("db/objects/recent", LoadObjectResponse.class, Map.of(), ErrorHandlers.tableErrorHandler());
                assertEquals(view.uuid().toString(), loaded.asLoadViewResponse().orElseThrow().metadata().uuid());
                assertTrue(loaded.tableMetadata().isEmpty());

                // an unknown name gives an empty answer, an unknown namespace an error
                loaded = client.get("db/objects/missing", LoadObjectResponse.class, Map.of(), ErrorHandlers.tableErrorHandler());
                // An unknown object still answers successfully, with exists false instead of an
                // error.
                assertFalse(loaded.exists());
                assertThrows(NoSuchNamespaceException.class, () -> client.get("other/objects/events", LoadObjectResponse.class, Map.of(), ErrorHandlers.tableErrorHandler()));
            }
        }
    }
}
