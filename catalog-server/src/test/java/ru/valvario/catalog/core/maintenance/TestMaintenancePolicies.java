/*
 * Tests maintenance policies: validation and test evaluation of trigger-condition expressions,
 * automatic evaluation cycles that start a rule's operation, and maintenance windows, baseline
 * modes and create, update and delete for policies and rules. The server evaluates policies every
 * second, so awaited log entries appear within seconds. setUp creates table sales.orders and a
 * group sales over its namespace. testRulesAndWindows adds namespace ops and group ops so that its
 * policy sees only its own table. Results are read from evaluation logs, whose entries link a
 * rule, its trigger result and any operation it started.
 */
package ru.valvario.catalog.core.maintenance;

import com.fasterxml.jackson.databind.JsonNode;
import org.apache.iceberg.Table;
import org.apache.iceberg.rest.RESTCatalog;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import ru.valvario.catalog.server.TestingCatalogServer;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.valvario.catalog.core.maintenance.MaintenanceTestTables.await;
import static ru.valvario.catalog.core.maintenance.MaintenanceTestTables.createCatalog;
import static ru.valvario.catalog.core.maintenance.MaintenanceTestTables.createTable;
import static ru.valvario.catalog.core.maintenance.MaintenanceTestTables.dataFile;

public class TestMaintenancePolicies
{
    private static TestingCatalogServer server;
    private static RESTCatalog catalog;

    @BeforeAll
    public static void setUp()
    {
        // A one-second cycle lets the tests see evaluations quickly and lets a closed window span
        // several cycles within a short sleep.
        server = new TestingCatalogServer(Map.of("maintenance.policy.evaluation-cycle-interval", "1s"));
        catalog = createCatalog(server, "lake");
        createTable(catalog, "sales", "orders");
        server.json("POST", "/v1/object-groups", Map.of("group-name", "sales", "catalog-name", "lake"));
        server.json("POST", "/v1/object-groups/sales/items", Map.of("namespace-name", "sales"));
    }

    @AfterAll
    public static void tearDown()
            throws Exception
    {
        catalog.close();
        server.close();
    }

    @Test
    public void testTriggerCondition()
    {
        // These forms cover lambdas over data files, size and duration literals, property lookups
        // with a second argument, unary minus and keywords in either case.
        for (String valid : new String[] {
                "snapshots > 2 and dataFiles >= 1",
                "countDataFiles(f -> f.size < 1MB and not f.hasDeletes) > 0 or timeSinceLastUpdate > 2d",
                "property('write.target-file-size-bytes', 512MB) > avgDataFileSize * 2 or -manifests < 10 / 4",
                "NOT (dataFilesSize >= GB(1)) AND oldestSnapshotAge < hours(12) + 90m"}) {
            JsonNode validation = server.json("POST", "/v1/maintenance/validate-trigger-condition", Map.of("expression", valid));
            assertTrue(validation.get("valid").asBoolean(), valid + ": " + validation);
        }
        // Columns are 1-based: the input is 11 characters long, so column 12 is just past its end,
        // where an operand is missing.
        assertInvalid("snapshots >", 1, 12);
        // On the second line of the expression, column 3 is where the unknown name missing starts,
        // after two spaces.
        assertInvalid("snapshots > 1 and\n  missing > 1", 2, 3);
        // An arithmetic result is not a condition; no position is checked for this error.
        assertInvalid("dataFiles + 1", null, null);
        // A lambda whose body is a number rather than a boolean is rejected, with the position at
        // the start of the expression.
        assertInvalid("countDataFiles(f -> f.size) > 1", 1, 1);
        // Column 21 is where the nested countDataFiles starts: 15 characters for the outer name
        // and its parenthesis, plus 5 for "f -> ".
        assertInvalid("countDataFiles(f -> countDataFiles(g -> true) > 0) > 0", 1, 21);

        // Against sales.orders this holds with two data files of one record each and 6 bytes in
        // all; the property call yields zstd, not its second argument.
        JsonNode test = testEvaluation("snapshots >= 3 and countDataFiles(f -> f.records = 1) = 2 and property('write.parquet.compression-codec', 'none') = 'zstd' and dataFilesSize = 6 and dataRecords = 2", false);
        assertTrue(test.get("guard-passed").asBoolean(), test.toString());
        assertFalse(test.get("result").hasNonNull("error"), test.toString());
        assertTrue(test.get("result").get("triggered").asBoolean(), test.toString());

        // avgDataFileSize 3 is 6 bytes over two files, 7 / 2 = 3.5 shows that division is not
        // integral, and both quote styles with escapes give the same string.
        test = testEvaluation("dataFiles = 2.0 and 7 / 2 = 3.5 and avgDataFileSize = 3 and oldestSnapshotAge >= 0 and manifests >= 1 and timeSinceLastUpdate < 1d "
                + "and dataFilesWithDeletes = 0 and positionDeleteFiles = 0 and equalityDeleteRecords = 0 and 'a\\'b' = \"a'b\" and 64mb = MB(64) and 2h = hours(2) and -(1) < 0 "
                + "and countDataFiles(f -> f.size = 3 and f.records >= 1 and not f.hasPositionDeletes) = 2 and (true or snapshots > 1) and 1 != 2", false);
        assertTrue(test.get("result").get("triggered").asBoolean(), test.toString());
        // With the guard skipped, only the condition decides, and here it is false.
        test = testEvaluation("snapshots > 3", true);
        assertFalse(test.get("result").get("triggered").asBoolean(), test.toString());
    }

    @Test
    public void testAutomaticMaintenance()
    {
        // No rules yet; the policy is active without being asked.
        server.json("POST", "/v1/maintenance/policies", Map.of("policy-name", "sales_upkeep", "description", "keep sales small", "target-object-group-name", "sales"));
        JsonNode policy = server.json("GET", "/v1/maintenance/policies/sales_upkeep", null);
        assertEquals("sales", policy.get("target-object-group-name").asText(), policy.toString());
        assertTrue(policy.get("active").asBoolean());
        // No baseline mode is given, and the assertion below shows that the rule gets catch-up.
        server.json("POST", "/v1/maintenance/policies/sales_upkeep/rules", Map.of(
                "operation-config", Map.of("engine-name", "local", "operation-name", "expire-snapshots", "parameters", Map.of("retain-last", "2")),
                "trigger", Map.of("guard", Map.of("commits-added", 1), "condition", "snapshots > 2")));
        JsonNode rules = server.json("GET", "/v1/maintenance/policies/sales_upkeep/rules", null).get("items");
        assertEquals(1, rules.size(), rules.toString());
        String ruleId = rules.get(0).get("rule-id").asText();
        assertEquals("catch-up", rules.get(0).get("baseline-mode").asText());

        // The evaluation cycle finds the table, the condition holds and the rule's operation runs on it
        JsonNode[] log = new JsonNode[1];
        await(() -> {
            log[0] = server.json("GET", "/v1/maintenance/policies/sales_upkeep/evaluation-log", null).get("items");
            // Waits until the first log entry carries an operation that has completed.
            return log[0].size() > 0 && log[0].get(0).has("triggered-operation") && log[0].get(0).get("triggered-operation").hasNonNull("completed-at");
        });
        JsonNode evaluation = log[0].get(0);
        assertTrue(evaluation.get("result").get("triggered").asBoolean(), evaluation.toString());
        assertEquals(ruleId, evaluation.get("policy-rule-id").asText());
        JsonNode operation = evaluation.get("triggered-operation");
        assertEquals("sales_upkeep", operation.get("policy-name").asText(), operation.toString());
        assertEquals("orders", operation.get("target-object-name").asText(), operation.toString());
        // The single-entry endpoint returns a node equal to the one in the policy's log.
        assertEquals(evaluation, server.json("GET", "/v1/maintenance/evaluation-log/" + evaluation.get("evaluation-id").asText(), null));
        assertEquals(1, server.json("GET", "/v1/iceberg-catalogs/lake/namespaces/sales/objects/orders/maintenance/evaluation-log", null).get("items").size());

        // The table's summary lists the groups that contain it and the rules that apply to it.
        JsonNode summary = server.json("GET", "/v1/iceberg-catalogs/lake/namespaces/sales/objects/orders/maintenance/summary", null);
        assertEquals("sales", summary.get("object-groups").get(0).asText(), summary.toString());
        assertEquals(ruleId, summary.get("applicable-rules").get(0).get("rule-id").asText(), summary.toString());
    }

    @Test
    public void testRulesAndWindows()
    {
        Table table = createTable(catalog, "ops", "events");
        server.json("POST", "/v1/object-groups", Map.of("group-name", "ops", "catalog-name", "lake"));
        server.json("POST", "/v1/object-groups/ops/items", Map.of("namespace-name", "ops"));

        // The window opens once a day, twelve hours from now: the policy is not evaluated
        int hour = (ZonedDateTime.now(ZoneOffset.UTC).getHour() + 12) % 24;
        server.json("POST", "/v1/maintenance/policies", Map.of("policy-name", "ops_upkeep", "target-object-group-name", "ops",
                "window", Map.of("time-zone-id", "UTC", "periods", List.of(Map.of("cron", "0 " + hour + " * * *", "duration", 3_600_000)))));
        Map<String, Object> operation = Map.of("operation-name", "expire-snapshots", "parameters", Map.of("retain-last", "1"));
        // The going-forward rule has a condition that holds; the second rule takes the catch-up
        // default and has a condition that fails.
        server.json("POST", "/v1/maintenance/policies/ops_upkeep/rules", Map.of("operation-config", operation, "baseline-mode", "going-forward",
                "trigger", Map.of("guard", Map.of("commits-added", 1), "condition", "snapshots >= 1")));
        server.json("POST", "/v1/maintenance/policies/ops_upkeep/rules", Map.of("operation-config", operation,
                "trigger", Map.of("guard", Map.of("commits-added", 1), "condition", "dataFiles > 100")));
        JsonNode rules = server.json("GET", "/v1/maintenance/policies/ops_upkeep/rules", null).get("items");
        String goingForward = ruleId(rules, "going-forward");
        String catchUp = ruleId(rules, "catch-up");
        assertEquals(2, server.json("GET", "/v1/maintenance/policies/ops_upkeep", null).get("rules-count").asInt());
        // More than two one-second cycles pass while the window is closed.
        sleep(2_500);
        assertEquals(0, evaluationLog("ops_upkeep").size());

        // An open window lets the cycle evaluate: the going-forward rule took the table as it was as its baseline
        server.json("POST", "/v1/maintenance/policies/ops_upkeep", Map.of("window-update", Map.of("window", Map.of("periods", List.of(Map.of("cron", "* * * * *", "duration", 60_000))))));
        await(() -> evaluationLog("ops_upkeep").size() == 1);
        JsonNode evaluation = evaluationLog("ops_upkeep").get(0);
        assertEquals(catchUp, evaluation.get("policy-rule-id").asText(), evaluation.toString());
        assertFalse(evaluation.get("result").get("triggered").asBoolean(), evaluation.toString());
        // The catch-up rule counts all three commits of the new table, and its condition dataFiles
        // > 100 still fails.
        assertEquals(3, evaluation.get("actual-commits-added").asInt(), evaluation.toString());

        // A new commit passes the guard of the going-forward rule, which triggers its operation
        table.newAppend().appendFile(dataFile(table, "d")).commit();
        JsonNode[] triggered = new JsonNode[1];
        await(() -> {
            triggered[0] = server.json("GET", "/v1/maintenance/policies/ops_upkeep/evaluation-log?ruleId=" + goingForward, null).get("items");
            return triggered[0].size() == 1 && triggered[0].get(0).has("triggered-operation") && triggered[0].get(0).get("triggered-operation").hasNonNull("completed-at");
        });
        evaluation = triggered[0].get(0);
        assertTrue(evaluation.get("result").get("triggered").asBoolean(), evaluation.toString());
        // Counted from its baseline, only the new append.
        assertEquals(1, evaluation.get("actual-commits-added").asInt(), evaluation.toString());
        assertFalse(evaluation.get("triggered-operation").hasNonNull("error"), evaluation.toString());

        // Replaces the trigger: a guard on elapsed time (60 seconds in milliseconds) and a
        // condition that fails.
        server.json("POST", "/v1/maintenance/policies/ops_upkeep/rules/" + goingForward, Map.of("trigger", Map.of("guard", Map.of("time-elapsed", 60_000), "condition", "snapshots > 100")));
        JsonNode rule = server.json("GET", "/v1/maintenance/policies/ops_upkeep/rules/" + goingForward, null);
        assertEquals("snapshots > 100", rule.get("trigger").get("condition").asText(), rule.toString());
        assertEquals(60_000, rule.get("trigger").get("guard").get("time-elapsed").asLong(), rule.toString());
        // Deleting catch-up leaves one rule, which the renamed policy still counts.
        assertEquals(204, server.request("DELETE", "/v1/maintenance/policies/ops_upkeep/rules/" + catchUp, null).statusCode());
        assertEquals(404, server.request("GET", "/v1/maintenance/policies/ops_upkeep/rules/" + catchUp, null).statusCode());

        // Renames, deactivates and describes the policy in one update, with each field wrapped in
        // a value object.
        server.json("POST", "/v1/maintenance/policies/ops_upkeep", Map.of("new-policy-name", Map.of("value", "ops_care"), "active", Map.of("value", false), "description", Map.of("value", "paused")));
        JsonNode policy = server.json("GET", "/v1/maintenance/policies/ops_care", null);
        assertFalse(policy.get("active").asBoolean(), policy.toString());
        assertEquals("paused", policy.get("description").asText());
        assertEquals(1, policy.get("rules-count").asInt(), policy.toString());
        assertEquals(404, server.request("GET", "/v1/maintenance/policies/ops_upkeep", null).statusCode());
        assertTrue(server.json("GET", "/v1/maintenance/policies", null).get("items").toString().contains("ops_care"));

        // A deleted policy's name is free again
        assertEquals(204, server.request("DELETE", "/v1/maintenance/policies/ops_care", null).statusCode());
        assertEquals(404, server.request("GET", "/v1/maintenance/policies/ops_care", null).statusCode());
        // Recreated under the old name, the policy starts with no rules.
        server.json("POST", "/v1/maintenance/policies", Map.of("policy-name", "ops_care", "target-object-group-name", "ops", "active", false));
        assertEquals(0, server.json("GET", "/v1/maintenance/policies/ops_care/rules", null).get("items").size());
    }

    /**
     * Returns the id of the first rule with the given baseline mode, and fails the test with the
     * whole list when none matches.
     */
    private static String ruleId(JsonNode rules, String baselineMode)
    {
        for (JsonNode rule : rules) {
            if (rule.get("baseline-mode").asText().equals(baselineMode)) {
                return rule.get("rule-id").asText();
            }
        }
        throw new AssertionError(rules.toString());
    }

    private static JsonNode evaluationLog(String policy)
    {
        return server.json("GET", "/v1/maintenance/policies/" + policy + "/evaluation-log", null).get("items");
    }

    private static void sleep(long millis)
    {
        // Restores the interrupt flag before rethrowing unchecked, so an interrupt fails the test
        // and the thread still sees it.
        try {
            Thread.sleep(millis);
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }
    }

    /**
     * Always evaluates against lake.sales.orders with a commits-added 1 guard; skipGuard asks the
     * server to ignore that guard.
     */
    private static JsonNode testEvaluation(String condition, boolean skipGuard)
    {
        return server.json("POST", "/v1/maintenance/test-evaluation", Map.of(
                "catalog-name", "lake", "namespace-name", "sales", "object-name", "orders",
                "skip-guard-check", skipGuard,
                "trigger", Map.of("guard", Map.of("commits-added", 1), "condition", condition)));
    }

    /**
     * A null line skips the position checks, for errors whose location is not asserted.
     */
    private static void assertInvalid(String expression, Integer line, Integer column)
    {
        JsonNode validation = server.json("POST", "/v1/maintenance/validate-trigger-condition", Map.of("expression", expression));
        assertFalse(validation.get("valid").asBoolean(), expression + ": " + validation);
        assertTrue(validation.hasNonNull("error"), validation.toString());
        if (line != null) {
            assertEquals(line, validation.get("line").asInt(), validation.toString());
            assertEquals(column, validation.get("column").asInt(), validation.toString());
        }
    }
}
