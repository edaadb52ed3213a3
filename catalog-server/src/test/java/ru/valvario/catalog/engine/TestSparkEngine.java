/*
 * Runs three table maintenance operations end to end through the catalog's Spark compute engine. A
 * local S3Proxy over a temporary directory backs Iceberg catalog "lake", and a RESTCatalog client
 * creates sales.orders and commits two appends, giving two snapshots and two manifests.
 * runOperation submits each operation and polls it until it completes, failing on timeout or on
 * any reported error. The results are then compared with counts the table's state implies, and for
 * orphan removal with the files on disk. The operations run in a fixed order because each one
 * changes the metadata the next one sees.
 */
package ru.valvario.catalog.engine;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.io.MoreFiles;
import com.google.common.io.RecursiveDeleteOption;
import org.apache.iceberg.DataFile;
import org.apache.iceberg.DataFiles;
import org.apache.iceberg.FileFormat;
import org.apache.iceberg.PartitionSpec;
import org.apache.iceberg.Schema;
import org.apache.iceberg.Table;
import org.apache.iceberg.catalog.Namespace;
import org.apache.iceberg.catalog.TableIdentifier;
import org.apache.iceberg.rest.RESTCatalog;
import org.apache.iceberg.types.Types;
import org.junit.jupiter.api.Test;
import ru.valvario.catalog.server.TestingCatalogServer;
import ru.valvario.catalog.server.TestingS3Proxy;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import static java.util.concurrent.TimeUnit.MINUTES;
import static ru.valvario.catalog.server.TestingS3Proxy.ACCESS_KEY;
import static ru.valvario.catalog.server.TestingS3Proxy.SECRET_KEY;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A maintenance operation on the Spark engine: spark-submit from the SPARK_HOME that stubs/spark-home lays out runs
 * SparkIcebergProcedureJob in local mode against the catalog's Iceberg REST API, on S3 served by S3Proxy.
 */
public class TestSparkEngine
{
    @Test
    public void testMaintenanceOperationsOnSpark()
            throws Exception
    {
        // S3 objects are kept as plain files under s3Dir, so the test can plant and inspect files
        // there directly.
        Path s3Dir = Files.createTempDirectory("s3");
        TestingS3Proxy s3 = new TestingS3Proxy(s3Dir);
        String endpoint = s3.endpoint();

        // The path is resolved against the module's working directory and points at the built stub
        // layout under target.
        String sparkHome = Path.of("../stubs/spark-home/target/spark-home").toAbsolutePath().normalize().toString();
        String tableLocation;
        try (TestingCatalogServer server = new TestingCatalogServer(Map.of("maintenance.engine.spark.home", sparkHome))) {
            // The test client and the Spark job both use this REST base, which is passed to the
            // job as catalog.url.
            String restUri = "http://localhost:" + server.baseUri().getPort() + "/catalog/iceberg";
            server.json("POST", "/v1/file-systems", Map.of("file-system-name", "s3", "type", "s3", "properties", Map.of(
                    "endpoint", endpoint, "access-key", ACCESS_KEY, "secret-key", SECRET_KEY, "path-style-access", "true")));
            server.json("POST", "/v1/iceberg-catalogs", Map.of("catalog-name", "lake", "file-system-name", "s3", "file-system-location", "s3://bucket/lake"));
            // local[1] runs Spark in local mode with a single thread.
            server.json("POST", "/v1/compute-engines", Map.of("compute-engine-name", "spark", "type", "spark", "properties", Map.of(
                    "catalog.spark.master", "local[1]", "catalog.url", restUri)));

            // a table with two appends, so two manifests
            try (RESTCatalog catalog = new RESTCatalog()) {
                // The client authenticates with a temporary access token from the catalog and
                // reads and writes through S3FileIO against the proxy with path-style addressing.
                catalog.initialize("lake", Map.of(
                        "uri", restUri,
                        "warehouse", "lake",
                        "token", server.json("POST", "/v1/access-tokens-temporary", null).get("access-token").asText(),
                        "io-impl", "org.apache.iceberg.aws.s3.S3FileIO",
                        "s3.endpoint", endpoint,
                        "s3.path-style-access", "true",
                        "s3.access-key-id", ACCESS_KEY,
                        "s3.secret-access-key", SECRET_KEY,
                        "client.region", "us-east-1"));
                catalog.createNamespace(Namespace.of("sales"));
                Table table = catalog.createTable(TableIdentifier.of("sales", "orders"), new Schema(Types.NestedField.required(1, "id", Types.LongType.get())));
                tableLocation = table.location();
                for (int i = 0; i < 2; i++) {
                    // The data files are only declared in metadata, with 100 bytes and one record
                    // each, and no Parquet bytes are ever written.
                    DataFile file = DataFiles.builder(PartitionSpec.unpartitioned())
                            .withPath(table.location() + "/data/file-" + i + ".parquet")
                            .withFormat(FileFormat.PARQUET)
                            .withFileSizeInBytes(100)
                            .withRecordCount(1)
                            .build();
                    // Each append commit adds one snapshot and one manifest.
                    table.newAppend().appendFile(file).commit();
                }
            }

            JsonNode operation = runOperation(server, "rewrite-manifests", Map.of());
            // Both manifests are rewritten into one, and this commit adds a third snapshot, which
            // matters for expire-snapshots below.
            assertEquals("2", operation.get("result").get("rewritten-manifests-count").asText(), operation.toString());
            assertEquals("1", operation.get("result").get("added-manifests-count").asText(), operation.toString());

            // remove-orphan-files: an orphan file older than older-than (days) is deleted, the table's own files stay
            Path tableDir = s3Dir.resolve(tableLocation.substring("s3://".length()));
            // This listing of files before the orphan is planted must equal the listing after the
            // operation.
            List<Path> tableFiles = files(tableDir);
            // createDirectories is needed because no data files exist on disk yet.
            Path orphan = Files.createDirectories(tableDir.resolve("data")).resolve("orphan.parquet");
            Files.write(orphan, new byte[10]);
            // The file is backdated five days so that it is older than older-than of two days; a
            // freshly written file would be kept.
            Files.setLastModifiedTime(orphan, FileTime.from(Instant.now().minus(5, ChronoUnit.DAYS)));
            operation = runOperation(server, "remove-orphan-files", Map.of("older-than", "2"));
            assertEquals("1", operation.get("result").get("deleted-files").asText(), operation.toString());
            assertFalse(Files.exists(orphan));
            assertEquals(tableFiles, files(tableDir));

            // expire-snapshots with clean-expired-metadata: of three snapshots the two older ones expire
            operation = runOperation(server, "expire-snapshots", Map.of("older-than", "0", "retain-last", "1", "clean-expired-metadata", "true"));
            // With retain-last 1 and older-than 0, only the newest of the three snapshots (two
            // appends and the manifest rewrite) stays, and the job reports four deleted files.
            assertEquals("4", operation.get("result").get("deleted-files").asText(), operation.toString());
        }
        finally {
            s3.close();
            MoreFiles.deleteRecursively(s3Dir, RecursiveDeleteOption.ALLOW_INSECURE);
        }
    }

    /**
     * Submits the operation for engine "spark" on lake.sales.orders, then polls it every 500 ms
     * for up to three minutes and returns its final state.
     */
    private static JsonNode runOperation(TestingCatalogServer server, String operationName, Map<String, String> parameters)
            throws Exception
    {
        JsonNode operation = server.json("POST", "/v1/maintenance/operations", Map.of(
                "operation-config", Map.of("engine-name", "spark", "operation-name", operationName, "parameters", parameters),
                "target-catalog-name", "lake",
                "target-namespace-name", "sales",
                "target-object-name", "orders"));
        String path = "/v1/maintenance/operations/" + operation.get("operation-id").asText();
        long deadline = System.nanoTime() + MINUTES.toNanos(3);
        // A completed-at that is absent or JSON null both mean the operation is still running;
        // path gives MissingNode rather than null for absent fields.
        while (operation.path("completed-at").isNull() || operation.path("completed-at").isMissingNode()) {
            // The deadline is checked before each sleep, and a failure shows the last state seen.
            assertTrue(System.nanoTime() < deadline, operation.toString());
            Thread.sleep(500);
            operation = server.json("GET", path, null);
        }
        assertTrue(operation.path("error").isNull() || operation.path("error").isMissingNode(), operation.toString());
        // An absent objectErrors is a MissingNode, whose isEmpty is true, so it passes just like
        // an empty array.
        assertTrue(operation.path("objectErrors").isEmpty(), operation.toString());
        return operation;
    }

    private static List<Path> files(Path dir)
            throws Exception
    {
        try (Stream<Path> files = Files.walk(dir)) {
            // Sorting makes two walks of the same files compare equal as lists whatever order the
            // walk returns them in.
            return files.filter(Files::isRegularFile).sorted().toList();
        }
    }
}
