/*
 * A test harness that starts the catalog server in-process on a temporary data folder, SQLite by
 * default, with a port picked when the server binds, and wraps a java.net.http client for talking
 * to it. Callers construct it, make request or json calls, and must close it, which stops the
 * server's lifecycle and deletes the folder. request sends a JSON body and an optional
 * Authorization header. json always authenticates as the admin, demands a 2xx status and parses
 * the body.
 */
package ru.valvario.catalog.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.MoreFiles;
import com.google.common.io.RecursiveDeleteOption;
import com.google.inject.Injector;
import io.airlift.bootstrap.LifeCycleManager;
import io.airlift.bootstrap.ValvaRioBootstrap;
import io.airlift.http.server.HttpServerInfo;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;

/**
 * Starts the server the way CatalogServer does, on SQLite in a temporary folder, with the plugin
 * folder that the build lays out, on a free port.
 */
public final class TestingCatalogServer
        implements AutoCloseable
{
    /**
     * The tests expect /me to report ADMIN for the admin's credentials; ADMIN_PASSWORD is handed
     * to the server as admin-password below, and basic pairs the two for every admin call.
     */
    public static final String ADMIN = "root";
    public static final String ADMIN_PASSWORD = "admin-secret";

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Path dataDir;
    private final Injector injector;
    private final URI baseUri;
    private final HttpClient client = HttpClient.newHttpClient();

    public TestingCatalogServer()
    {
        this(Map.of());
    }

    /**
     * Each entry of properties overrides the default with the same key. The merge happens on a
     * mutable copy, because the defaults map is immutable.
     */
    public TestingCatalogServer(Map<String, String> properties)
    {
        try {
            dataDir = Files.createTempDirectory("catalog-test");
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Port 0 makes the HTTP server take a free port, which is read back after start. The admin
        // token, JWT state key and SQLite database all live in dataDir, so close removes them.
        // plugin-dir is resolved against the working directory, so the tests must run where
        // ../target/plugin exists.
        Map<String, String> defaults = ImmutableMap.<String, String>builder()
                .put("server.http.port", "0")
                .put("server.bind-ip", "127.0.0.1")
                .put("data-dir", dataDir.toString())
                .put("plugin-dir", Path.of("../target/plugin").toAbsolutePath().toString())
                .put("admin-password", ADMIN_PASSWORD)
                .put("admin-access-token-file-path", dataDir.resolve("admin-token").toString())
                .put("jwt.generated-state-key-path", dataDir.resolve("jwt-state-key").toString())
                .put("store.type", "SQLITE")
                .put("store.sqlite.path", dataDir.resolve("sqlite.db").toString())
                .buildOrThrow();
        Map<String, String> merged = new java.util.HashMap<>(defaults);
        merged.putAll(properties);
        // When a caller picks another store, the SQLite path default is removed, leaving only the
        // chosen store's settings. store.type is always present here because the defaults set it.
        if (!merged.get("store.type").equals("SQLITE")) {
            merged.remove("store.sqlite.path");
        }
        // The injector returned after start is kept, because the port is read from it and close
        // uses it to stop the server.
        injector = CatalogServer.start(new ValvaRioBootstrap(CatalogServer.modules()).setRequiredConfigurationProperties(merged));
        // Tests talk to the server over loopback only
        baseUri = URI.create("http://localhost:" + injector.getInstance(HttpServerInfo.class).getHttpUri().getPort());
    }

    public URI baseUri()
    {
        return baseUri;
    }

    public Path dataDir()
    {
        return dataDir;
    }

    public <T> T getInstance(Class<T> type)
    {
        return injector.getInstance(type);
    }

    /**
     * Builds a Basic header by Base64-encoding the UTF-8 bytes of user:password. The Cyrillic
     * passwords in TestPrincipals therefore travel as their UTF-8 bytes, for example 40 two-byte
     * characters become 80 bytes.
     */
    public static String basic(String user, String password)
    {
        return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Sends a request as the admin, with Basic authentication.
     */
    public HttpResponse<String> request(String method, String path, Object body)
    {
        return request(method, path, body, basic(ADMIN, ADMIN_PASSWORD));
    }

    /**
     * A null body sends no body, a String is sent as it is, and any other object is serialized by
     * Jackson. Content-Type is always application/json. A null authorization leaves the header
     * out, so the request is anonymous.
     */
    public HttpResponse<String> request(String method, String path, Object body, String authorization)
    {
        try {
            HttpRequest.Builder request = HttpRequest.newBuilder(baseUri.resolve(path))
                    .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body instanceof String text ? text : MAPPER.writeValueAsString(body)))
                    .header("Content-Type", "application/json");
            if (authorization != null) {
                request.header("Authorization", authorization);
            }
            return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        catch (InterruptedException e) {
            // The interrupt flag is restored before the unchecked rethrow, so the calling thread
            // still sees that it was interrupted.
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }
    }

    /**
     * Sends a request as the admin and returns the JSON body of a 2xx answer.
     */
    public JsonNode json(String method, String path, Object body)
    {
        HttpResponse<String> response = request(method, path, body);
        // Any status outside 200–299 fails with the method, path, status and server body. Tests
        // that expect an error status therefore call request instead.
        if (response.statusCode() / 100 != 2) {
            throw new AssertionError(method + " " + path + " -> " + response.statusCode() + ": " + response.body());
        }
        try {
            // An empty body, as in a 204 answer, becomes a NullNode instead of a parse error, so
            // json also serves calls whose result is ignored.
            return response.body().isEmpty() ? MAPPER.nullNode() : MAPPER.readTree(response.body());
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void close()
            throws IOException
    {
        // The server is stopped before its folder is deleted. ALLOW_INSECURE lets the deletion go
        // ahead on file systems without secure directory streams.
        injector.getInstance(LifeCycleManager.class).stop();
        MoreFiles.deleteRecursively(dataDir, RecursiveDeleteOption.ALLOW_INSECURE);
    }
}
