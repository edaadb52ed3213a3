/*
 * Supplies values for named table metrics, such as data file counts, delete file sizes and
 * snapshot age, to expression evaluation. Each value is computed from the table on first use and
 * cached for the life of the object. The table session is opened on first use and released by
 * close. Data file and record counts are read first from manifest list summaries. Other metrics,
 * or missing summaries, trigger a full statistics pass: it either reads every manifest of the
 * current snapshot or, when delete attribution is requested, plans a scan that links each data
 * file with its delete files.
 */
package ru.valvario.catalog.core.maintenance;

import com.google.common.base.Verify;
import com.google.common.collect.Iterators;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Stream;

import org.apache.iceberg.ContentFile;
import org.apache.iceberg.DeleteFile;
import org.apache.iceberg.FileContent;
import org.apache.iceberg.FileScanTask;
import org.apache.iceberg.HasTableOperations;
import org.apache.iceberg.ManifestContent;
import org.apache.iceberg.ManifestFile;
import org.apache.iceberg.ManifestFiles;
import org.apache.iceberg.ManifestReader;
import org.apache.iceberg.Snapshot;
import org.apache.iceberg.Table;
import org.apache.iceberg.exceptions.NoSuchTableException;
import org.apache.iceberg.io.CloseableIterable;

import ru.valvario.catalog.core.principal.AuthenticatedPrincipal;
import ru.valvario.catalog.iceberg.table.IcebergObjectExtendedDetails;
import ru.valvario.catalog.iceberg.table.IcebergTableService;

class TableVariableProvider
        implements Function<String, Object>, AutoCloseable
{
    private final IcebergTableService tableService;
    private final AuthenticatedPrincipal principal;
    private final String catalogName;
    private final String namespaceName;
    private final IcebergObjectExtendedDetails object;
    /**
     * When false, the statistics passes keep no per-file list and dataFiles stays null.
     */
    private final boolean collectDataFiles;
    private final boolean collectDeleteAttribution;
    /**
     * Passed in already computed and returned as is for the timeSinceLastUpdate variable.
     */
    private final long timeSinceLastUpdate;
    /**
     * Reference time for snapshot age, fixed at construction so repeated lookups agree.
     */
    private final long currentTimeMillis;

    /**
     * Created lazily by table(); while it is null, close has nothing to release.
     */
    private IcebergTableService.TableSession tableSession;
    private List<ManifestFile> manifestFiles;
    /**
     * Set once the manifest list sums are computed, whether or not they turned out usable.
     */
    private boolean manifestListStatisticsComputed;
    private long manifestListDataFiles;
    private long manifestListDataRecords;
    private boolean manifestListCountsUsable;
    /**
     * Null until one of the two statistics passes runs; the first pass to run fills it, and every
     * later lookup reuses that result.
     */
    private ContentFilesStatistics filesStatistics;
    private List<ContentFileInfo> dataFiles;

    TableVariableProvider(
            IcebergTableService tableService,
            AuthenticatedPrincipal principal,
            String catalogName,
            String namespaceName,
            IcebergObjectExtendedDetails object,
            boolean collectDataFiles,
            boolean collectDeleteAttribution,
            long timeSinceLastUpdate,
            long currentTimeMillis)
    {
        this.tableService = tableService;
        this.principal = principal;
        this.catalogName = catalogName;
        this.namespaceName = namespaceName;
        this.object = object;
        this.collectDataFiles = collectDataFiles;
        this.collectDeleteAttribution = collectDeleteAttribution;
        this.timeSinceLastUpdate = timeSinceLastUpdate;
        this.currentTimeMillis = currentTimeMillis;
    }

    Map<String, String> tableProperties()
    {
        return table().properties();
    }

    /**
     * Runs the same pass that filesStatistics would choose. Verify throws unless collectDataFiles
     * was set, except when the table has no snapshot or no manifests, where the list is empty.
     */
    Stream<ContentFileInfo> dataFiles()
    {
        if (collectDeleteAttribution) {
            ensureStatisticsWithDeleteAttribution();
        }
        else {
            ensureFilesStatistics();
        }
        Verify.verify(dataFiles != null);
        return dataFiles.stream();
    }

    private Table table()
    {
        if (tableSession == null) {
            // A missing table surfaces as NoSuchTableException on the first metric lookup, not at
            // construction.
            tableSession = tableService.tableSession(principal, catalogName, namespaceName, object)
                    .orElseThrow(() -> new NoSuchTableException("Table not found: %s", object.objectName()));
        }
        return tableSession.table();
    }

    private long snapshotCount()
    {
        Table table = table();
        // With table operations the count comes straight from the current metadata's snapshot
        // list; otherwise the snapshots are iterated and counted.
        if (table instanceof HasTableOperations) {
            return ((HasTableOperations) table).operations().current().snapshots().size();
        }
        return Iterators.size(table.snapshots().iterator());
    }

    private long manifestCount()
    {
        ensureManifestFiles();
        return manifestFiles.size();
    }

    private void ensureManifestFiles()
    {
        if (manifestFiles != null) {
            return;
        }
        Table table = table();
        Snapshot currentSnapshot = table.currentSnapshot();
        // With no current snapshot there are no manifests, so counts and statistics built from
        // this list are zero.
        if (currentSnapshot == null) {
            manifestFiles = List.of();
        }
        else {
            manifestFiles = currentSnapshot.allManifests(table.io());
        }
    }

    private long oldestSnapshotAge()
    {
        Table table = table();
        long oldestTimestamp = Long.MAX_VALUE;
        boolean found = false;
        for (Snapshot snapshot : table.snapshots()) {
            oldestTimestamp = Math.min(oldestTimestamp, snapshot.timestampMillis());
            found = true;
        }
        // An empty snapshot history gives age 0 instead of an age measured against Long.MAX_VALUE.
        if (!found) {
            return 0;
        }
        // Example: current time 10000 and oldest snapshot at 4000 give 6000; a snapshot stamped
        // after the current time gives 0 rather than a negative age.
        return Math.max(0, Math.subtractExact(currentTimeMillis, oldestTimestamp));
    }

    private long dataFileCount()
    {
        // Full statistics, once computed, are reused in place of the manifest summaries.
        if (filesStatistics != null) {
            return filesStatistics.dataFiles;
        }

        ensureManifestListStatistics();
        // Falls back to the full statistics pass only when some data manifest lacks summary
        // counts.
        return manifestListCountsUsable ? manifestListDataFiles : filesStatistics().dataFiles;
    }

    private long dataRecordCount()
    {
        if (filesStatistics != null) {
            return filesStatistics.dataRecords;
        }

        ensureManifestListStatistics();
        return manifestListCountsUsable ? manifestListDataRecords : filesStatistics().dataRecords;
    }

    private void ensureManifestListStatistics()
    {
        if (manifestListStatisticsComputed) {
            return;
        }

        ensureManifestFiles();
        long dataFiles = 0;
        long dataRecords = 0;
        boolean usable = true;
        for (ManifestFile manifest : manifestFiles) {
            // Delete manifests are skipped, because only data files and data records are summed
            // here.
            if (manifest.content() != ManifestContent.DATA) {
                continue;
            }

            Integer addedFiles = manifest.addedFilesCount();
            Integer existingFiles = manifest.existingFilesCount();
            Long addedRows = manifest.addedRowsCount();
            Long existingRows = manifest.existingRowsCount();
            // One manifest without counts makes the whole sum unusable, since a partial total
            // would undercount.
            if (addedFiles == null || existingFiles == null || addedRows == null || existingRows == null) {
                usable = false;
                break;
            }
            // Added and existing entries are summed. Example: manifests with 3 added and 2
            // existing files, and with 1 added and 0 existing, give 6 data files.
            dataFiles += addedFiles + existingFiles;
            dataRecords += addedRows + existingRows;
        }

        this.manifestListDataFiles = dataFiles;
        this.manifestListDataRecords = dataRecords;
        this.manifestListCountsUsable = usable;
        this.manifestListStatisticsComputed = true;
    }

    /**
     * Chooses the pass by collectDeleteAttribution. Both passes fill filesStatistics and
     * dataFiles, so a later call to either ensure method returns at once.
     */
    private ContentFilesStatistics filesStatistics()
    {
        if (collectDeleteAttribution) {
            ensureStatisticsWithDeleteAttribution();
        }
        else {
            ensureFilesStatistics();
        }
        return filesStatistics;
    }

    private void ensureFilesStatistics()
    {
        if (filesStatistics != null) {
            return;
        }

        ensureManifestFiles();
        // No manifests means nothing to read, so the shared empty statistics and an empty list are
        // stored.
        if (manifestFiles.isEmpty()) {
            filesStatistics = ContentFilesStatistics.EMPTY;
            dataFiles = List.of();
            return;
        }

        Table table = table();
        ContentFilesStatistics stats = new ContentFilesStatistics();
        List<ContentFileInfo> dataFileList = collectDataFiles ? new ArrayList<>() : null;

        for (ManifestFile manifest : manifestFiles) {
            // Each manifest is opened and closed in turn. An IOException is rethrown unchecked and
            // leaves filesStatistics null, so a later lookup runs the pass again.
            try (ManifestReader<? extends ContentFile<?>> manifestReader = readerForManifest(table, manifest)) {
                for (ContentFile<?> file : manifestReader) {
                    stats.addFileStatistics(file);
                    // Delete files feed the statistics, but only data files go into the per-file
                    // list, with both delete flags false.
                    if (dataFileList != null && file.content() == FileContent.DATA) {
                        dataFileList.add(new ContentFileInfo(file.fileSizeInBytes(), file.recordCount(), false, false));
                    }
                }
            }
            catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        filesStatistics = stats;
        dataFiles = dataFileList;
    }

    /**
     * Scan planning pairs each data file of the current snapshot with the delete files that apply
     * to it. This pairing yields the per-file delete flags and the counts of data files with
     * deletes.
     */
    private void ensureStatisticsWithDeleteAttribution()
    {
        if (filesStatistics != null) {
            return;
        }

        Table table = table();
        Snapshot currentSnapshot = table.currentSnapshot();
        if (currentSnapshot == null) {
            filesStatistics = ContentFilesStatistics.EMPTY;
            dataFiles = List.of();
            return;
        }

        ContentFilesStatistics stats = new ContentFilesStatistics();
        List<ContentFileInfo> dataFileList = collectDataFiles ? new ArrayList<>() : null;
        long dataFilesWithPositionDeletes = 0;
        long dataFilesWithEqualityDeletes = 0;
        long dataFilesWithDeletes = 0;
        Set<String> countedDeleteFiles = new HashSet<>();

        // Each task gives one data file and its applicable delete files; an IOException from the
        // planned iterable is rethrown unchecked.
        try (CloseableIterable<FileScanTask> tasks = table.newScan().planFiles()) {
            for (FileScanTask task : tasks) {
                ContentFile<?> dataFile = task.file();
                stats.addFileStatistics(dataFile);
                boolean hasPositionDeletes = false;
                boolean hasEqualityDeletes = false;
                for (DeleteFile delete : task.deletes()) {
                    switch (delete.content()) {
                        case POSITION_DELETES -> hasPositionDeletes = true;
                        case EQUALITY_DELETES -> hasEqualityDeletes = true;
                        default -> throw new IllegalStateException("Unexpected content for delete file: " + delete.content());
                    }
                    // Delete files not bound to one data file can appear in many tasks; count them once
                    if (delete.referencedDataFile() != null || countedDeleteFiles.add(delete.location())) {
                        stats.addFileStatistics(delete);
                    }
                }
                // A data file counts at most once per counter, however many delete files apply;
                // one with both a position and an equality delete raises all three counters by
                // one.
                if (hasPositionDeletes) {
                    dataFilesWithPositionDeletes++;
                }
                if (hasEqualityDeletes) {
                    dataFilesWithEqualityDeletes++;
                }
                if (hasPositionDeletes || hasEqualityDeletes) {
                    dataFilesWithDeletes++;
                }
                if (dataFileList != null) {
                    dataFileList.add(new ContentFileInfo(dataFile.fileSizeInBytes(), dataFile.recordCount(), hasPositionDeletes, hasEqualityDeletes));
                }
            }
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        stats.setDeleteAttribution(dataFilesWithDeletes, dataFilesWithPositionDeletes, dataFilesWithEqualityDeletes);
        filesStatistics = stats;
        dataFiles = dataFileList;
    }

    @Override
    public Object apply(String variableName)
    {
        // dataFiles and dataRecords can come from manifest summaries, and the other file metrics
        // force a full statistics pass. snapshots, oldestSnapshotAge and manifests need only table
        // metadata. Any other name throws IllegalArgumentException.
        return switch (variableName) {
            case "dataFiles" -> dataFileCount();
            case "dataRecords" -> dataRecordCount();
            case "dataFilesSize" -> filesStatistics().dataFilesSize;
            case "dataFilesWithDeletes" -> filesStatistics().getDeleteAttribution().filesWithDeletes();
            case "dataFilesWithPositionDeletes" -> filesStatistics().getDeleteAttribution().filesWithPositionDeletes();
            case "dataFilesWithEqualityDeletes" -> filesStatistics().getDeleteAttribution().filesWithEqualityDeletes();
            case "equalityDeleteFiles" -> filesStatistics().equalityDeleteFiles;
            case "equalityDeleteFilesSize" -> filesStatistics().equalityDeleteFilesSize;
            case "equalityDeleteRecords" -> filesStatistics().equalityDeleteRecords;
            case "positionDeleteFiles" -> filesStatistics().positionDeleteFiles;
            case "positionDeleteFilesSize" -> filesStatistics().positionDeleteFilesSize;
            case "positionDeleteRecords" -> filesStatistics().positionDeleteRecords;
            case "avgDataFileSize" -> filesStatistics().averageDataFileSize();
            case "snapshots" -> snapshotCount();
            case "oldestSnapshotAge" -> oldestSnapshotAge();
            case "manifests" -> manifestCount();
            case "timeSinceLastUpdate" -> timeSinceLastUpdate;
            default -> throw new IllegalArgumentException("Unknown variable: " + variableName);
        };
    }

    @Override
    public void close()
    {
        // Only an opened session is closed, so a provider that was never queried never loads the
        // table.
        if (tableSession != null) {
            tableSession.close();
        }
    }

    private static ManifestReader<? extends ContentFile<?>> readerForManifest(Table table, ManifestFile manifest)
    {
        // Delete manifests need the table's partition specs to be read; the switch covers both
        // manifest content kinds and has no default branch.
        return switch (manifest.content()) {
            case DATA -> ManifestFiles.read(manifest, table.io());
            case DELETES -> ManifestFiles.readDeleteManifest(manifest, table.io(), table.specs());
        };
    }
}
