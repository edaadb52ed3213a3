package ru.valvario.catalog.server;

import org.apache.iceberg.rest.RESTCatalog;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import static ru.valvario.catalog.server.TestingCatalogServer.ADMIN;
import static ru.valvario.catalog.server.TestingCatalogServer.ADMIN_PASSWORD;
import static ru.valvario.catalog.server.TestingCatalogServer.basic;

/**
 * Creates, as the admin over the V1 API, a {@code local} file system over a temporary folder and an
 * Iceberg catalog on it, and opens Iceberg's own RESTCatalog on that catalog.
 */
public final class TestingIcebergCatalog
{
    private TestingIcebergCatalog() {}

    /**
     * Returns the root folder of the file system; the catalog's location is {@code local:///<catalog>}.
     */
    public static Path create(TestingCatalogServer server, String catalogName)
    {
        Path root;
        try {
            root = Files.createTempDirectory(server.dataDir(), "fs");
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.json("POST", "/v1/file-systems", Map.of(
                "file-system-name", catalogName + "_fs",
                "type", "local",
                "properties", Map.of("root-path", root.toString())));
        server.json("POST", "/v1/iceberg-catalogs", Map.of(
                "catalog-name", catalogName,
                "file-system-name", catalogName + "_fs",
                "file-system-location", "local:///" + catalogName));
        return root;
    }

    /**
     * A RESTCatalog as the admin: with {@code oauth} through the client-credentials flow on
     * {@code /oauth/tokens} with a new access token of the admin, otherwise with a Basic authorization header.
     */
    public static RESTCatalog restCatalog(TestingCatalogServer server, String catalogName, Path root, boolean oauth)
    {
        Map<String, String> properties = new HashMap<>();
        properties.put("uri", server.baseUri().resolve("/catalog/iceberg").toString());
        properties.put("warehouse", catalogName);
        properties.put("io-impl", LocalTestFileIO.class.getName());
        properties.put(LocalTestFileIO.ROOT, root.toString());
        if (oauth) {
            // The client id and secret of the client-credentials flow are an access token's two halves
            properties.put("credential", server.json("POST", "/v1/access-tokens", Map.of("principal-name", ADMIN)).get("access-token").asText());
        }
        else {
            properties.put("header.Authorization", basic(ADMIN, ADMIN_PASSWORD));
        }
        RESTCatalog catalog = new RESTCatalog();
        catalog.initialize("test", properties);
        return catalog;
    }
}
