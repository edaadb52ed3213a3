/*
 * Deletes files under a table's data and metadata locations that were last modified before a
 * cutoff and that no snapshot, manifest, statistics file or metadata file references. If garbage
 * collection is disabled or there is no current snapshot, it deletes nothing and returns 0. Format
 * versions above 2 and overlapping locations are rejected. Otherwise it builds sets of referenced
 * file names by walking every snapshot's manifest list and manifests. Each location is then
 * listed, and unreferenced old paths go to one throwing BatchDelete shared by both locations,
 * whose finish gives the reported count. Files are matched by name alone, not by full path.
 */
package ru.valvario.catalog.core.computeengine.local;

import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Instant;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.iceberg.ContentFile;
import org.apache.iceberg.HasTableOperations;
import org.apache.iceberg.ManifestFile;
import org.apache.iceberg.ManifestFiles;
import org.apache.iceberg.ManifestReader;
import org.apache.iceberg.ReachableFileUtil;
import org.apache.iceberg.Snapshot;
import org.apache.iceberg.Table;
import org.apache.iceberg.util.PropertyUtil;

import ru.valvario.catalog.spi.computeengine.CatalogComputeEngineOperation;
import ru.valvario.catalog.spi.computeengine.CatalogComputeEngineOperationContext;
import ru.valvario.catalog.spi.filesystem.CatalogFileEntry;
import ru.valvario.catalog.spi.filesystem.CatalogFileIterator;
import ru.valvario.catalog.spi.filesystem.CatalogFileSystem;

import static org.apache.iceberg.TableProperties.GC_ENABLED;
import static org.apache.iceberg.TableProperties.GC_ENABLED_DEFAULT;
import static org.apache.iceberg.TableProperties.WRITE_DATA_LOCATION;
import static org.apache.iceberg.TableProperties.WRITE_METADATA_LOCATION;

public class LocalRemoveOrphanFilesOperation
    implements CatalogComputeEngineOperation
{
    public LocalRemoveOrphanFilesOperation(CatalogFileSystem fileSystem, Table table, Instant expireOlderThan)
    {
        this.fileSystem = fileSystem;
        this.table = table;
        this.expireOlderThan = expireOlderThan;
    }

    @Override
    public Map<String, String> execute(CatalogComputeEngineOperationContext operationContext)
    {
        Map<String, String> properties = table.properties();
        // When the table disables garbage collection, nothing is deleted and 0 is reported.
        if (!PropertyUtil.propertyAsBoolean(properties, GC_ENABLED, GC_ENABLED_DEFAULT)) {
            return createResult(0);
        }

        int formatVersion = ((HasTableOperations) table).operations().current().formatVersion();
        // Only format versions up to 2 are handled, so a version 3 table throws here.
        if (formatVersion > MAX_SUPPORTED_TABLE_VERSION) {
            throw new UnsupportedOperationException(String.format("Not supported for Iceberg table format version > %d. Table format version: %d",
                MAX_SUPPORTED_TABLE_VERSION,
                formatVersion));
        }

        // A table without a current snapshot has no references to protect its files, so it returns
        // 0 rather than treating every file as an orphan.
        if (table.currentSnapshot() == null) {
            return createResult(0);
        }

        String metadataLocation = properties.getOrDefault(WRITE_METADATA_LOCATION, String.format("%s/metadata", table.location()));
        String dataLocation = properties.getOrDefault(WRITE_DATA_LOCATION, String.format("%s/data", table.location()));
        // If one location is a string prefix of the other, listing it would reach files that are
        // checked only against the other set, and they would be deleted. "t/data" and
        // "t/data/meta" therefore throw, and so do "t/data" and "t/data2".
        if (!dataLocation.startsWith(metadataLocation) && !metadataLocation.startsWith(dataLocation)) {
            return execute(dataLocation, metadataLocation);
        }
        else {
            throw new IllegalStateException(String.format("Overlapping metadata and data locations: %s and %s", metadataLocation, dataLocation));
        }
    }

    private Map<String, String> execute(String dataLocation, String metadataLocation)
    {
        ImmutableSet.Builder<String> validMetadataFiles = ImmutableSet.builder();
        ImmutableSet.Builder<String> validDataFiles = ImmutableSet.builder();
        // A manifest shared by several snapshots is read only once; the first snapshot to reach it
        // adds its content.
        Set<String> processedManifestFilePaths = new HashSet<>();

        for (Snapshot snapshot : table.snapshots()) {
            // A snapshot may have no manifest-list location, and then it adds nothing here.
            if (snapshot.manifestListLocation() != null) {
                validMetadataFiles.add(fileName(snapshot.manifestListLocation()));
            }

            for (ManifestFile manifest : snapshot.allManifests(table.io())) {
                if (!processedManifestFilePaths.add(fileName(manifest.path()))) {
                    continue;
                }

                validMetadataFiles.add(fileName(manifest.path()));

                // Both data and delete files listed in the manifest are marked as referenced;
                // try-with-resources closes the reader on every path.
                try (ManifestReader<? extends ContentFile<?>> manifestReader = readerForManifest(table, manifest)) {
                    for (ContentFile<?> contentFile : manifestReader) {
                        validDataFiles.add(fileName(contentFile.path().toString()));
                    }
                }
                catch (IOException e) {
                    throw new UncheckedIOException("Unable to list manifest file content from " + manifest.path(), e);
                }
            }
        }

        // version-hint.text is always treated as referenced, so it is never deleted from the
        // metadata location.
        validMetadataFiles.add("version-hint.text");
        ReachableFileUtil.statisticsFilesLocations(table).forEach(location -> validMetadataFiles.add(fileName(location)));
        // The current metadata file and those recorded in its metadata log are kept, without
        // following older files recursively.
        ReachableFileUtil.metadataFileLocations(table, false).forEach(location -> validMetadataFiles.add(fileName(location)));
        // Because throwOnError is true, the first failed batch throws out of accept or finish and
        // ends the run with an exception.
        BatchDelete batchDelete = new BatchDelete(fileSystem, true);
        findAndDeleteOrphanFiles(fileSystem, batchDelete, dataLocation, validDataFiles.build());
        findAndDeleteOrphanFiles(fileSystem, batchDelete, metadataLocation, validMetadataFiles.build());

        int deletedFilesCount = batchDelete.finish();
        return createResult(deletedFilesCount);
    }

    private void findAndDeleteOrphanFiles(CatalogFileSystem fileSystem, BatchDelete batchDelete, String location, Set<String> validFiles)
    {
        try {
            CatalogFileIterator iterator = fileSystem.listFiles(location);
            while (iterator.hasNext()) {
                CatalogFileEntry file = iterator.next();
                // Files modified at or after the cutoff are skipped whether or not they are
                // referenced.
                if (!file.lastModified().isBefore(expireOlderThan)) {
                    continue;
                }

                // The match is by name only, so an unreferenced file with the same name as a
                // referenced one in another directory is kept.
                if (!validFiles.contains(fileName(file.location()))) {
                    batchDelete.accept(file.location());
                }
            }
        }
        catch (IOException e) {
            String message = String.format("Failed to list table files in location %s", location);
            throw new UncheckedIOException(message, e);
        }
    }

    private ManifestReader<? extends ContentFile<?>> readerForManifest(Table table, ManifestFile manifest)
    {
        // Delete manifests need the table's partition specs to be read; data manifests do not.
        return switch (manifest.content()) {
            case DATA -> ManifestFiles.read(manifest, table.io());
            case DELETES -> ManifestFiles.readDeleteManifest(manifest, table.io(), table.specs());
        };
    }

    private static String fileName(String path)
    {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private static Map<String, String> createResult(int deletedFilesCount)
    {
        return Map.of("deleted-files", Integer.toString(deletedFilesCount));
    }

    private static final int MAX_SUPPORTED_TABLE_VERSION = 2;

    private final CatalogFileSystem fileSystem;
    private final Table table;
    private final Instant expireOlderThan;
}
