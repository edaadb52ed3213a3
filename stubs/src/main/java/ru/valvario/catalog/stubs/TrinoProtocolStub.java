/*
 * Serves just enough of the Trino client protocol over loopback HTTP for the driver to run a
 * statement. A POST records the statement and stores its canned result under a random query id.
 * The GET on the returned nextUri hands back that result once any hold is released.
 */
package ru.valvario.catalog.stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A STAND-IN, for tests only, for the SQL engine behind the JDBC compute engine (plugin "valvario",
 * which connects with the trino-jdbc driver): no such engine can be run here.
 * <p>
 * It serves the Trino client protocol on localhost: POST /v1/statement takes a statement and answers
 * QUEUED with a nextUri; a GET on that nextUri gives the result (columns, data, state FINISHED). It
 * answers by itself: {@code SELECT version()}, {@code SHOW SESSION LIKE} over the session properties
 * it was given, {@code SET SESSION} and {@code RESET SESSION} through the X-Trino-Set-Session and
 * X-Trino-Clear-Session headers (so the driver sends them back with later statements), and
 * {@code EXECUTE IMMEDIATE '...'} by running the statement inside. Any other statement has no
 * engine to run on: it finishes as an update with no rows. Every statement is recorded with the
 * session the driver sent, so tests can assert what the compute engine ran. While {@link #hold()}
 * is in force, statements stay RUNNING, as long queries do, until {@link #release()}.
 */
public final class TrinoProtocolStub
        implements AutoCloseable
{
    public static final String VERSION = "stub-474";

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Pattern EXECUTE_IMMEDIATE = Pattern.compile("(?is)EXECUTE\\s+IMMEDIATE\\s+'((?:[^']|'')*)'");
    private static final Pattern SELECT_VERSION = Pattern.compile("(?is)SELECT\\s+version\\(\\)");
    private static final Pattern SHOW_SESSION_LIKE = Pattern.compile("(?is)SHOW\\s+SESSION\\s+LIKE\\s+'((?:[^']|'')*)'");
    private static final Pattern SET_SESSION = Pattern.compile("(?is)SET\\s+SESSION\\s+([\\w.]+)\\s*=\\s*(.+)");
    private static final Pattern RESET_SESSION = Pattern.compile("(?is)RESET\\s+SESSION\\s+([\\w.]+)");

    public record Statement(String sql, Map<String, String> session) {}

    private record Result(List<Map<String, Object>> columns, List<List<Object>> rows, String updateType, Map<String, String> headers) {}

    private final HttpServer server;
    private final ExecutorService executor = Executors.newVirtualThreadPerTaskExecutor();
    private final Map<String, String> sessionProperties;
    private final List<Statement> statements = new CopyOnWriteArrayList<>();
    private final Map<String, Result> pending = new ConcurrentHashMap<>();
    private volatile CountDownLatch released = new CountDownLatch(0);

    /**
     * @param sessionProperties the session properties that SHOW SESSION lists, name to default value
     */
    public TrinoProtocolStub(Map<String, String> sessionProperties)
    {
        this.sessionProperties = Map.copyOf(sessionProperties);
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/v1/statement", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    /**
     * A JDBC URL of the driver that points at this stand-in.
     */
    public String jdbcUrl()
    {
        return "jdbc:trino://localhost:" + server.getAddress().getPort() + "?user=maintenance";
    }

    public List<Statement> statements()
    {
        return List.copyOf(statements);
    }

    /**
     * Statements stay RUNNING until {@link #release()}.
     */
    public void hold()
    {
        released = new CountDownLatch(1);
    }

    public void release()
    {
        released.countDown();
    }

    @Override
    public void close()
    {
        release();
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange)
            throws IOException
    {
        try (exchange) {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            if (method.equals("POST") && path.equals("/v1/statement")) {
                String sql = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String queryId = UUID.randomUUID().toString().replace("-", "");
                pending.put(queryId, run(sql, session(exchange)));
                respond(exchange, Map.of(), results(exchange, queryId, "QUEUED", null));
            }
            else if (method.equals("GET") && path.startsWith("/v1/statement/executing/")) {
                String queryId = path.substring("/v1/statement/executing/".length()).split("/")[0];
                if (!released.await(200, TimeUnit.MILLISECONDS)) {
                    respond(exchange, Map.of(), results(exchange, queryId, "RUNNING", null));
                    return;
                }
                Result result = pending.remove(queryId);
                if (result == null) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                respond(exchange, result.headers(), results(exchange, queryId, "FINISHED", result));
            }
            else if (method.equals("DELETE")) {
                // A DELETE answers 204 without cancelling anything, and the query stays in
                // pending, whereas Trino cancels the query named by the URI.
                exchange.sendResponseHeaders(204, -1);
            }
            else {
                exchange.sendResponseHeaders(404, -1);
            }
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private Result run(String sql, Map<String, String> session)
    {
        sql = sql.strip();
        if (sql.endsWith(";")) {
            sql = sql.substring(0, sql.length() - 1).strip();
        }
        Matcher matcher = EXECUTE_IMMEDIATE.matcher(sql);
        if (matcher.matches()) {
            return run(matcher.group(1).replace("''", "'"), session);
        }
        statements.add(new Statement(sql, session));

        if (SELECT_VERSION.matcher(sql).matches()) {
            return new Result(List.of(column("_col0", "varchar")), List.of(List.of(VERSION)), null, Map.of());
        }
        matcher = SHOW_SESSION_LIKE.matcher(sql);
        if (matcher.matches()) {
            Pattern like = likePattern(matcher.group(1).replace("''", "'"));
            List<List<Object>> rows = new ArrayList<>();
            sessionProperties.forEach((name, defaultValue) -> {
                if (like.matcher(name).matches()) {
                    // The Type column is always varchar and Description is empty, whereas Trino
                    // reports each property's real type and description.
                    rows.add(List.of(name, session.getOrDefault(name, defaultValue), defaultValue, "varchar", ""));
                }
            });
            List<Map<String, Object>> columns = List.of(column("Name", "varchar"), column("Value", "varchar"), column("Default", "varchar"), column("Type", "varchar"), column("Description", "varchar"));
            return new Result(columns, rows, null, Map.of());
        }
        // Any property name is accepted and echoed back in the header, whereas Trino fails SET
        // SESSION for a property it does not know.
        matcher = SET_SESSION.matcher(sql);
        if (matcher.matches()) {
            String value = matcher.group(2).strip();
            if (value.startsWith("'") && value.endsWith("'") && value.length() > 1) {
                value = value.substring(1, value.length() - 1).replace("''", "'");
            }
            return update("SET SESSION", Map.of("X-Trino-Set-Session", matcher.group(1) + "=" + URLEncoder.encode(value, StandardCharsets.UTF_8)));
        }
        matcher = RESET_SESSION.matcher(sql);
        if (matcher.matches()) {
            return update("RESET SESSION", Map.of("X-Trino-Clear-Session", matcher.group(1)));
        }
        // Trino would execute the statement, but here nothing runs. The answer is a single boolean
        // true row with the statement's first word as the update type; for example, CREATE TABLE t
        // (...) gives CREATE.
        return update(sql.split("\\s+")[0].toUpperCase(Locale.ROOT), Map.of());
    }

    private static Result update(String updateType, Map<String, String> headers)
    {
        return new Result(List.of(column("result", "boolean")), List.of(List.of(true)), updateType, headers);
    }

    private static Map<String, String> session(HttpExchange exchange)
    {
        Map<String, String> session = new LinkedHashMap<>();
        for (String header : exchange.getRequestHeaders().getOrDefault("X-Trino-Session", List.of())) {
            for (String entry : header.split(",")) {
                String[] nameValue = entry.split("=", 2);
                if (nameValue.length == 2) {
                    session.put(nameValue[0].strip(), URLDecoder.decode(nameValue[1].strip(), StandardCharsets.UTF_8));
                }
            }
        }
        return session;
    }

    private static Pattern likePattern(String like)
    {
        StringBuilder regex = new StringBuilder();
        for (char c : like.toCharArray()) {
            regex.append(switch (c) {
                case '%' -> ".*";
                case '_' -> ".";
                default -> Pattern.quote(String.valueOf(c));
            });
        }
        return Pattern.compile(regex.toString());
    }

    private static Map<String, Object> column(String name, String type)
    {
        List<Object> arguments = type.equals("varchar") ? List.of(Map.of("kind", "LONG", "value", Integer.MAX_VALUE)) : List.of();
        return Map.of("name", name, "type", type, "typeSignature", Map.of("rawType", type, "arguments", arguments));
    }

    private static Map<String, Object> results(HttpExchange exchange, String queryId, String state, Result result)
    {
        URI base = URI.create("http://localhost:" + exchange.getLocalAddress().getPort());
        Map<String, Object> stats = new LinkedHashMap<>();
        stats.put("state", state);
        stats.put("queued", state.equals("QUEUED"));
        stats.put("scheduled", !state.equals("QUEUED"));
        // Every counter is zero, whereas Trino reports real progress and timings.
        for (String counter : List.of("nodes", "totalSplits", "queuedSplits", "runningSplits", "completedSplits", "cpuTimeMillis", "wallTimeMillis", "queuedTimeMillis",
                "elapsedTimeMillis", "processedRows", "processedBytes", "physicalInputBytes", "peakMemoryBytes", "spilledBytes")) {
            stats.put(counter, 0);
        }
        Map<String, Object> results = new LinkedHashMap<>();
        results.put("id", queryId);
        results.put("infoUri", base.resolve("/ui/query.html?" + queryId).toString());
        if (result == null) {
            results.put("nextUri", base.resolve("/v1/statement/executing/" + queryId + "/1").toString());
        }
        else {
            results.put("columns", result.columns());
            results.put("data", result.rows());
            if (result.updateType() != null) {
                results.put("updateType", result.updateType());
            }
        }
        results.put("stats", stats);
        results.put("warnings", List.of());
        return results;
    }

    private static void respond(HttpExchange exchange, Map<String, String> headers, Map<String, Object> body)
            throws IOException
    {
        byte[] bytes = MAPPER.writeValueAsBytes(body);
        headers.forEach((name, value) -> exchange.getResponseHeaders().add(name, value));
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
