package ru.valvario.catalog.core.maintenance;

import com.fasterxml.jackson.databind.JsonNode;
import org.apache.iceberg.DataFile;
import org.apache.iceberg.DataFiles;
import org.apache.iceberg.FileFormat;
import org.apache.iceberg.Files;
import org.apache.iceberg.PartitionSpec;
import org.apache.iceberg.Schema;
import org.apache.iceberg.Table;
import org.apache.iceberg.catalog.Namespace;
import org.apache.iceberg.catalog.TableIdentifier;
import org.apache.iceberg.io.FileIO;
import org.apache.iceberg.io.InputFile;
import org.apache.iceberg.io.OutputFile;
import org.apache.iceberg.io.PositionOutputStream;
import org.apache.iceberg.io.SeekableInputStream;
import org.apache.iceberg.rest.RESTCatalog;
import org.apache.iceberg.types.Types;
import ru.valvario.catalog.server.TestingCatalogServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static ru.valvario.catalog.server.TestingCatalogServer.ADMIN;
import static ru.valvario.catalog.server.TestingCatalogServer.ADMIN_PASSWORD;
import static ru.valvario.catalog.server.TestingCatalogServer.basic;

/**
 * Iceberg tables to maintain: a local file system over a folder, a catalog on it, and tables
 * written through iceberg-core's RESTCatalog against the server.
 */
final class MaintenanceTestTables
{
    static final Schema SCHEMA = new Schema(Types.NestedField.required(1, "id", Types.LongType.get()));

    private MaintenanceTestTables() {}

    /**
     * Creates the file system and the catalog, and returns a REST client of the catalog.
     */
    static RESTCatalog createCatalog(TestingCatalogServer server, String catalogName)
    {
        Path root = server.dataDir().resolve("fs-" + catalogName);
        root.toFile().mkdirs();
        server.json("POST", "/v1/file-systems", Map.of("file-system-name", "fs_" + catalogName, "type", "local", "properties", Map.of("root-path", root.toString())));
        server.json("POST", "/v1/iceberg-catalogs", Map.of("catalog-name", catalogName, "file-system-name", "fs_" + catalogName, "file-system-location", "local:///warehouse"));
        RESTCatalog catalog = new RESTCatalog();
        catalog.initialize(catalogName, Map.of(
                "uri", server.baseUri().resolve("/catalog/iceberg").toString(),
                "warehouse", catalogName,
                "header.Authorization", basic(ADMIN, ADMIN_PASSWORD),
                "io-impl", LocalFileIO.class.getName(),
                LocalFileIO.ROOT, root.toString()));
        return catalog;
    }

    /**
     * A table with three snapshots: append a, overwrite a with b, append c.
     */
    static Table createTable(RESTCatalog catalog, String namespace, String name)
    {
        if (!catalog.namespaceExists(Namespace.of(namespace))) {
            catalog.createNamespace(Namespace.of(namespace));
        }
        Table table = catalog.createTable(TableIdentifier.of(namespace, name), SCHEMA, PartitionSpec.unpartitioned());
        DataFile a = dataFile(table, "a");
        table.newAppend().appendFile(a).commit();
        table.newOverwrite().deleteFile(a).addFile(dataFile(table, "b")).commit();
        table.newAppend().appendFile(dataFile(table, "c")).commit();
        table.refresh();
        return table;
    }

    static DataFile dataFile(Table table, String name)
    {
        String location = table.location() + "/data/" + name + ".parquet";
        try (PositionOutputStream out = table.io().newOutputFile(location).createOrOverwrite()) {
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
        JsonNode[] operation = new JsonNode[1];
        await(() -> {
            operation[0] = server.json("GET", "/v1/maintenance/operations/" + operationId, null);
            return operation[0].hasNonNull("completed-at");
        });
        return operation[0];
    }

    static void await(BooleanSupplier condition)
    {
        long deadline = System.nanoTime() + 30_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) {
                throw new AssertionError("Timed out");
            }
            try {
                Thread.sleep(100);
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * The client's FileIO for the catalog's "local:///" locations: they name paths under the root
     * folder of the local file system, as the server's local plugin reads them.
     */
    public static class LocalFileIO
            implements FileIO
    {
        static final String ROOT = "local-file-io.root";

        private Path root;

        @Override
        public void initialize(Map<String, String> properties)
        {
            root = Path.of(properties.get(ROOT));
        }

        private java.io.File file(String location)
        {
            return root.resolve(URI.create(location).getPath().substring(1)).toFile();
        }

        @Override
        public InputFile newInputFile(String location)
        {
            InputFile file = Files.localInput(file(location));
            return new InputFile()
            {
                @Override
                public long getLength()
                {
                    return file.getLength();
                }

                @Override
                public SeekableInputStream newStream()
                {
                    return file.newStream();
                }

                @Override
                public String location()
                {
                    return location;
                }

                @Override
                public boolean exists()
                {
                    return file.exists();
                }
            };
        }

        @Override
        public OutputFile newOutputFile(String location)
        {
            OutputFile file = Files.localOutput(file(location));
            return new OutputFile()
            {
                @Override
                public PositionOutputStream create()
                {
                    return file.create();
                }

                @Override
                public PositionOutputStream createOrOverwrite()
                {
                    return file.createOrOverwrite();
                }

                @Override
                public String location()
                {
                    return location;
                }

                @Override
                public InputFile toInputFile()
                {
                    return newInputFile(location);
                }
            };
        }

        @Override
        public void deleteFile(String location)
        {
            file(location).delete();
        }
    }
}
