/*
 * Helpers shared by maintenance tests. createCatalog registers a file system and a catalog and
 * returns a REST client for them, and createTable uses that client to build a table with a fixed
 * three-snapshot history whose data files are tiny byte files. exists checks a file through the
 * table's FileIO, and await polls a condition every 100 ms for up to 30 seconds; awaitOperation
 * uses it to wait until an operation shows completed-at.
 */
package ru.valvario.catalog.core.maintenance;

import com.fasterxml.jackson.databind.JsonNode;
import org.apache.iceberg.DataFile;
import org.apache.iceberg.DataFiles;
import org.apache.iceberg.FileFormat;
import org.apache.iceberg.PartitionSpec;
import org.apache.iceberg.Schema;
import org.apache.iceberg.Table;
import org.apache.iceberg.catalog.Namespace;
import org.apache.iceberg.catalog.TableIdentifier;
import org.apache.iceberg.io.PositionOutputStream;
import org.apache.iceberg.rest.RESTCatalog;
import org.apache.iceberg.types.Types;
import ru.valvario.catalog.server.TestingCatalogServer;
import ru.valvario.catalog.server.TestingIcebergCatalog;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.function.BooleanSupplier;


/**
 * Iceberg tables to maintain: a local file system over a folder, a catalog on it, and tables
 * written through iceberg-core's RESTCatalog against the server.
 */
final class MaintenanceTestTables
{
    /**
     * One required long column, id, with field id 1, shared by every table these helpers create.
     */
    static final Schema SCHEMA = new Schema(Types.NestedField.required(1, "id", Types.LongType.get()));

    private MaintenanceTestTables() {}

    /**
     * Creates the file system and the catalog, and returns a REST client of the catalog.
     */
    static RESTCatalog createCatalog(TestingCatalogServer server, String catalogName)
    {
        // TestingIcebergCatalog.create registers the file system and the catalog on the server,
        // and restCatalog builds the client for that catalog.
        return TestingIcebergCatalog.restCatalog(server, catalogName, TestingIcebergCatalog.create(server, catalogName), false);
    }

    /**
     * A table with three snapshots: append a, overwrite a with b, append c.
     */
    static Table createTable(RESTCatalog catalog, String namespace, String name)
    {
        // The namespace is created only when it is missing, so several tables can share one.
        if (!catalog.namespaceExists(Namespace.of(namespace))) {
            catalog.createNamespace(Namespace.of(namespace));
        }
        Table table = catalog.createTable(TableIdentifier.of(namespace, name), SCHEMA, PartitionSpec.unpartitioned());
        DataFile a = dataFile(table, "a");
        table.newAppend().appendFile(a).commit();
        // The overwrite removes a and adds b, so the current snapshot holds b and c, and a stays
        // reachable only through the first snapshot.
        table.newOverwrite().deleteFile(a).addFile(dataFile(table, "b")).commit();
        table.newAppend().appendFile(dataFile(table, "c")).commit();
        // Reloads the table, so the returned object reflects all three commits.
        table.refresh();
        return table;
    }

    static DataFile dataFile(Table table, String name)
    {
        String location = table.location() + "/data/" + name + ".parquet";
        try (PositionOutputStream out = table.io().newOutputFile(location).createOrOverwrite()) {
            // Three bytes, not real Parquet; the metadata below records a size of 3 and one record
            // to match.
            out.write(new byte[] {1, 2, 3});
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return DataFiles.builder(table.spec()).withPath(location).withFormat(FileFormat.PARQUET).withFileSizeInBytes(3).withRecordCount(1).build();
    }

    static boolean exists(Table table, String location)
    {
        return table.io().newInputFile(location).exists();
    }

    /**
     * Waits until the operation has completed and returns it.
     */
    static JsonNode awaitOperation(TestingCatalogServer server, String operationId)
    {
        // A one-element array, because the lambda cannot assign a local variable but can set an
        // array element.
        JsonNode[] operation = new JsonNode[1];
        await(() -> {
            operation[0] = server.json("GET", "/v1/maintenance/operations/" + operationId, null);
            return operation[0].hasNonNull("completed-at");
        });
        return operation[0];
    }

    static void await(BooleanSupplier condition)
    {
        // 30_000_000_000 nanoseconds is 30 seconds from now.
        long deadline = System.nanoTime() + 30_000_000_000L;
        while (!condition.getAsBoolean()) {
            // The deadline is tested only after the condition fails, so the condition is always
            // evaluated at least once.
            if (System.nanoTime() > deadline) {
                throw new AssertionError("Timed out");
            }
            try {
                Thread.sleep(100);
            }
            catch (InterruptedException e) {
                // Sets the interrupt flag again before the exception ends the wait, so callers can
                // still see the interrupt.
                Thread.currentThread().interrupt();
                throw new RuntimeException(e);
            }
        }
    }
}
