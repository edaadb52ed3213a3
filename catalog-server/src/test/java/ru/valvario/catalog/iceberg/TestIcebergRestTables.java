/*
 * Drives a REST Iceberg catalog, served by an in-process test server, through table creation,
 * appends, a multi-table commit, a failed multi-table commit, rename, drop and re-registration,
 * counting data files after each step. Table handles are reloaded from the catalog after commits
 * so each assertion reads what the catalog now stores. The helpers build a metadata-only data file
 * entry, turn a locally staged transaction into a TableCommit, and count the files a scan plans.
 * Step order matters: the stale transaction is opened before the first multi-table commit, so that
 * commit makes its base outdated.
 */
package ru.valvario.catalog.iceberg;

import org.apache.iceberg.BaseTable;
import org.apache.iceberg.BaseTransaction;
import org.apache.iceberg.DataFile;
import org.apache.iceberg.DataFiles;
import org.apache.iceberg.FileFormat;
import org.apache.iceberg.FileScanTask;
import org.apache.iceberg.PartitionSpec;
import org.apache.iceberg.Schema;
import org.apache.iceberg.Table;
import org.apache.iceberg.Transaction;
import org.apache.iceberg.catalog.Namespace;
import org.apache.iceberg.catalog.TableCommit;
import org.apache.iceberg.catalog.TableIdentifier;
import org.apache.iceberg.exceptions.CommitFailedException;
import org.apache.iceberg.io.CloseableIterable;
import org.apache.iceberg.rest.RESTCatalog;
import org.apache.iceberg.types.Types;
import org.junit.jupiter.api.Test;
import ru.valvario.catalog.server.TestingCatalogServer;
import ru.valvario.catalog.server.TestingIcebergCatalog;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class TestIcebergRestTables
{
    /**
     * Fixed field IDs 1 and 2 give both tables the same column IDs, so a data file built for one
     * spec fits the other table too.
     */
    private static final Schema SCHEMA = new Schema(
            Types.NestedField.required(1, "id", Types.LongType.get()),
            Types.NestedField.optional(2, "name", Types.StringType.get()));

    @Test
    public void testTablesAndTransactions()
            throws Exception
    {
        // create returns the root path that restCatalog needs. The catalog is closed before the
        // server because try-with-resources closes in reverse order.
        try (TestingCatalogServer server = new TestingCatalogServer()) {
            Path root = TestingIcebergCatalog.create(server, "lake");
            try (RESTCatalog catalog = TestingIcebergCatalog.restCatalog(server, "lake", root, false)) {
                catalog.createNamespace(Namespace.of("db"));
                TableIdentifier events = TableIdentifier.of("db", "events");
                TableIdentifier orders = TableIdentifier.of("db", "orders");
                catalog.createTable(events, SCHEMA, PartitionSpec.unpartitioned());
                // Without a spec Iceberg makes the table unpartitioned as well, so dataFile, which
                // sets no partition values, fits both tables.
                catalog.createTable(orders, SCHEMA);
                // listTables order is not part of the contract, hence the comparison as sets.
                assertEquals(Set.of(events, orders), Set.copyOf(catalog.listTables(Namespace.of("db"))));

                // commit: append a data file
                Table table = catalog.loadTable(events);
                // Committing on a plain Table handle sends the change to the catalog at once. A
                // fast append adds a new manifest without merging the existing ones.
                table.newFastAppend().appendFile(dataFile(table, "a")).commit();
                // Reloading reads the metadata as the catalog now stores it, not as the handle
                // cached it.
                table = catalog.loadTable(events);
                // The summary counts only the files this snapshot added, so it reports one even
                // though later snapshots also keep older files.
                assertEquals("1", table.currentSnapshot().summary().get("added-data-files"));
                assertEquals(1, files(table).size());

                // multi-table commit
                Table ordersTable = catalog.loadTable(orders);
                // Inside a transaction, commit() on an update only advances the transaction's own
                // current metadata. Nothing reaches the server until the TableCommit built from it
                // is sent with catalog.commitTransaction.
                Transaction first = table.newTransaction();
                first.newFastAppend().appendFile(dataFile(table, "b")).commit();
                // the same base as the first, stale once the first is committed
                Transaction stale = table.newTransaction();
                // Starts from the same events metadata as first, so after first is committed its
                // recorded base no longer matches the table.
                stale.newFastAppend().appendFile(dataFile(table, "d")).commit();
                Transaction second = ordersTable.newTransaction();
                second.newFastAppend().appendFile(dataFile(ordersTable, "c")).commit();
                // Both table changes go in one request: events gains b (a + b = 2 files), orders
                // gains c (1 file).
                catalog.commitTransaction(commit(events, first), commit(orders, second));
                assertEquals(2, files(catalog.loadTable(events)).size());
                assertEquals(1, files(catalog.loadTable(orders)).size());

                // a stale change fails the whole multi-table commit: the valid change before it is not applied
                Transaction valid = catalog.loadTable(orders).newTransaction();
                valid.updateProperties().set("owner", "a").commit();
                // The valid orders change is listed first, yet the whole request fails because the
                // stale events change's requirements no longer hold. The absent property below
                // shows the orders change was not applied either.
                assertThrows(CommitFailedException.class, () -> catalog.commitTransaction(commit(orders, valid), commit(events, stale)));
                assertFalse(catalog.loadTable(orders).properties().containsKey("owner"));

                // rename
                TableIdentifier renamed = TableIdentifier.of("db", "events2");
                // Renaming moves only the identifier; the snapshot with its 2 files stays with the
                // table.
                catalog.renameTable(events, renamed);
                assertFalse(catalog.tableExists(events));
                table = catalog.loadTable(renamed);
                assertEquals(2, files(table).size());

                // drop without purge, then register the metadata file again
                String metadataLocation = ((BaseTable) table).operations().current().metadataFileLocation();
                // Without purge the metadata file read above stays on disk, so registerTable can
                // bring the table back under the old identifier with the same 2 files.
                assertTrue(catalog.dropTable(renamed, false));
                assertFalse(catalog.tableExists(renamed));
                table = catalog.registerTable(events, metadataLocation);
                assertEquals(2, files(table).size());
                // After this drop only orders is left, so the listing holds exactly one
                // identifier.
                assertTrue(catalog.dropTable(events));
                assertEquals(List.of(orders), catalog.listTables(Namespace.of("db")));
            }
        }
    }

    /**
     * Builds a DataFile entry for the table's spec with a path under the table location. No bytes
     * are written: the size of 100 and the single record are declared values only, and planning a
     * scan reads manifests, not the file itself.
     */
    private static DataFile dataFile(Table table, String name)
    {
        return DataFiles.builder(table.spec())
                .withPath(table.location() + "/data/" + name + ".parquet")
                .withFormat(FileFormat.PARQUET)
                .withFileSizeInBytes(100)
                .withRecordCount(1)
                .build();
    }

    /**
     * TableCommit.create compares the transaction's start metadata with its current metadata. It
     * derives both the updates to send and the requirements the server checks against the table's
     * present state, which is how a stale base is detected.
     */
    private static TableCommit commit(TableIdentifier identifier, Transaction transaction)
    {
        BaseTransaction base = (BaseTransaction) transaction;
        return TableCommit.create(identifier, base.startMetadata(), base.currentMetadata());
    }

    /**
     * planFiles yields one FileScanTask per data file (it does not split files), so the list size
     * is the number of live data files.
     */
    private static List<FileScanTask> files(Table table)
            throws Exception
    {
        List<FileScanTask> tasks = new ArrayList<>();
        // The iterable is closed to release the manifest readers opened during planning.
        try (CloseableIterable<FileScanTask> scan = table.newScan().planFiles()) {
            scan.forEach(tasks::add);
        }
        return tasks;
    }
}
