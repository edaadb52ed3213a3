/*
 * Exercises the maintenance-job REST endpoints of a test catalog server end to end. A
 * cron-scheduled job runs by itself and runs as its run-as principal, and jobs can be filtered,
 * renamed, rescheduled and deleted. setUp builds catalog lake with table sales.orders and an
 * object group sales covering that namespace, and every job targets that group. The test shifts
 * the server clock through CurrentTimeSupplier so that a minute-granular schedule fires within
 * seconds. Results are read by polling the operations list, filtered by job name, until an
 * operation has completed.
 */
package ru.valvario.catalog.core.maintenance;

import com.fasterxml.jackson.databind.JsonNode;
import org.apache.iceberg.rest.RESTCatalog;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import ru.valvario.catalog.CurrentTimeSupplier;
import ru.valvario.catalog.server.TestingCatalogServer;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.valvario.catalog.core.maintenance.MaintenanceTestTables.await;
import static ru.valvario.catalog.core.maintenance.MaintenanceTestTables.createCatalog;
import static ru.valvario.catalog.core.maintenance.MaintenanceTestTables.createTable;

public class TestMaintenanceJobs
{
    /**
     * Shared by the single test: created once in setUp and closed in tearDown.
     */
    private static TestingCatalogServer server;
    private static RESTCatalog catalog;

    @BeforeAll
    public static void setUp()
    {
        server = new TestingCatalogServer();
        catalog = createCatalog(server, "lake");
        createTable(catalog, "sales", "orders");
        // The group is bound to catalog lake, and the next call adds the whole namespace sales as
        // an item, so the group resolves to table orders.
        server.json("POST", "/v1/object-groups", Map.of("group-name", "sales", "catalog-name", "lake"));
        server.json("POST", "/v1/object-groups/sales/items", Map.of("namespace-name", "sales"));
    }

    @AfterAll
    public static void tearDown()
            throws Exception
    {
        // The REST catalog is closed before the server it talks to.
        catalog.close();
        server.close();
    }

    @Test
    public void testScheduledJob()
    {
        // Cron has minute granularity: the clock is set to five seconds before the next full minute
        long now = System.currentTimeMillis();
        // Example: with now = 125_000, (2 + 1) * 60_000 - 5_000 - 125_000 = 50_000, so the shifted
        // clock reads 175_000, five seconds before the minute at 180_000.
        long offset = (now / 60_000 + 1) * 60_000 - 5_000 - now;
        // The offset is fixed once, so the shifted clock still advances at real speed.
        server.getInstance(CurrentTimeSupplier.class).setSupplier(() -> System.currentTimeMillis() + offset);
        try {
            // This job names the local engine explicitly and fires every minute on the group
            // sales.
            server.json("POST", "/v1/maintenance/jobs", Map.of(
                    "job-name", "every_minute",
                    "description", "expire",
                    "operation-config", Map.of("engine-name", "local", "operation-name", "expire-snapshots", "parameters", Map.of("retain-last", "2")),
                    "schedule-config", Map.of("schedule-expression", "* * * * *"),
                    "target-object-group-name", "sales"));
            // A job runs as its run-as user: one without privileges on the engine gets a failed operation
            server.json("POST", "/v1/principals", Map.of("principal-name", "etl", "principal-type", "user", "password", "etl-secret"));
            // Gives no engine-name and runs as etl; the job is accepted here, and the privilege
            // failure only shows up on its operation further down.
            server.json("POST", "/v1/maintenance/jobs", Map.of(
                    "job-name", "as_etl",
                    "run-as", "etl",
                    "operation-config", Map.of("operation-name", "expire-snapshots"),
                    "schedule-config", Map.of("schedule-expression", "* * * * *"),
                    "target-object-group-name", "sales"));
            // The run-as principal comes back under the key runAs, not in the hyphenated style of
            // the other fields.
            assertEquals("etl", server.json("GET", "/v1/maintenance/jobs/as_etl", null).get("runAs").asText());
            JsonNode job = server.json("GET", "/v1/maintenance/jobs/every_minute", null);
            assertEquals("* * * * *", job.get("schedule-config").get("schedule-expression").asText());
            assertEquals("sales", job.get("target-object-group-name").asText());
            // Traced with the numbers above: 175_000 / 60_000 * 60_000 = 120_000, plus 60_000
            // gives 180_000, the next full minute on the shifted clock.
            assertEquals((now + offset) / 60_000 * 60_000 + 60_000, job.get("next-execution-at").asLong(), job.toString());

            String filter = "/v1/maintenance/operations?filter=" + URLEncoder.encode("{\"job_name\":\"every_minute\"}", StandardCharsets.UTF_8);
            // A one-element array lets the lambda store the last polled list for use after await
            // returns.
            JsonNode[] operations = new JsonNode[1];
            await(() -> {
                operations[0] = server.json("GET", filter, null).get("items");
                // Polling ends only when there is exactly one operation and it has a completion
                // time, so a still-running operation keeps the wait going.
                return operations[0].size() == 1 && operations[0].get(0).hasNonNull("completed-at");
            });
            JsonNode operation = operations[0].get(0);
            assertFalse(operation.hasNonNull("error"), operation.toString());
            assertEquals("every_minute", operation.get("job-name").asText());
            // One processed object: the group resolves to the single table orders.
            assertEquals("1", operation.get("result").get("system.processed-objects").asText(), operation.toString());
            assertEquals("sales", operation.get("target-object-group-name").asText());

            job = server.json("GET", "/v1/maintenance/jobs/every_minute", null);
            assertTrue(job.hasNonNull("last-execution-at"), job.toString());

            String etlFilter = "/v1/maintenance/operations?filter=" + URLEncoder.encode("{\"job_name\":\"as_etl\"}", StandardCharsets.UTF_8);
            await(() -> {
                operations[0] = server.json("GET", etlFilter, null).get("items");
                return operations[0].size() == 1 && operations[0].get(0).hasNonNull("completed-at");
            });
            assertTrue(operations[0].get(0).get("error").asText().contains("\"compute-engine.start-operation\" is not allowed for principal \"etl\""), operations[0].toString());
            assertEquals("etl", operations[0].get(0).get("owner").asText(), operations[0].toString());
            // After this delete every_minute is the only job, which the object-group filters below
            // count as one for sales and none for other.
            assertEquals(204, server.request("DELETE", "/v1/maintenance/jobs/as_etl", null).statusCode());

            assertEquals(1, server.json("GET", "/v1/maintenance/jobs?filter=" + URLEncoder.encode("{\"object_group\":\"sales\"}", StandardCharsets.UTF_8), null).get("items").size());
            assertEquals(0, server.json("GET", "/v1/maintenance/jobs?filter=" + URLEncoder.encode("{\"object_group\":\"other\"}", StandardCharsets.UTF_8), null).get("items").size());

            // Each changed field is wrapped in an object with a value key; new-job-name renames
            // the job, so the old name returns 404 afterwards.
            server.json("POST", "/v1/maintenance/jobs/every_minute", Map.of(
                    "new-job-name", Map.of("value", "nightly"),
                    "schedule-expression", Map.of("value", "0 3 * * *"),
                    "schedule-time-zone-id", Map.of("value", "Europe/Moscow"),
                    "description", Map.of("value", "at night")));
            job = server.json("GET", "/v1/maintenance/jobs/nightly", null);
            assertEquals("0 3 * * *", job.get("schedule-config").get("schedule-expression").asText());
            assertEquals("Europe/Moscow", job.get("schedule-config").get("time-zone-id").asText());
            assertEquals("at night", job.get("description").asText());
            // 03:00 in Moscow is 00:00 UTC
            assertEquals(0, job.get("next-execution-at").asLong() % 86_400_000, job.toString());
            assertEquals(404, server.request("GET", "/v1/maintenance/jobs/every_minute", null).statusCode());
        }
        finally {
            // Restored even when an assertion fails, so later use of the same server sees real
            // time.
            server.getInstance(CurrentTimeSupplier.class).setSupplier(CurrentTimeSupplier.DEFAULT);
        }

        assertEquals(204, server.request("DELETE", "/v1/maintenance/jobs/nightly", null).statusCode());
        assertEquals(404, server.request("GET", "/v1/maintenance/jobs/nightly", null).statusCode());
        // Both jobs are deleted, so the unfiltered list is empty.
        assertEquals(0, server.json("GET", "/v1/maintenance/jobs", null).get("items").size());
    }
}
