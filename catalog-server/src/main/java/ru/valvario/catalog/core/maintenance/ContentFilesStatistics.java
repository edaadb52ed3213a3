/*
 * Accumulates file counts, byte sizes and record counts of Iceberg content files, split into data,
 * equality-delete and position-delete files. Files are fed in one at a time through
 * addFileStatistics. The delete attribution is set separately and must be set before it is read,
 * or getDeleteAttribution throws.
 */
package ru.valvario.catalog.core.maintenance;

import org.apache.iceberg.ContentFile;
import org.apache.iceberg.FileFormat;

class ContentFilesStatistics {

    /**
     * EMPTY has every counter at zero and a zero attribution preset, so getDeleteAttribution works
     * on it without a setDeleteAttribution call.
     */
    static final ContentFilesStatistics EMPTY = new ContentFilesStatistics();

    static {
        EMPTY.setDeleteAttribution(0L, 0L, 0L);
    }

    long dataFiles;
    long dataFilesSize;
    long dataRecords;

    long equalityDeleteFiles;
    long equalityDeleteFilesSize;
    long equalityDeleteRecords;

    long positionDeleteFiles;
    long positionDeleteFilesSize;
    long positionDeleteRecords;

    long deletionVectorsFiles;
    long deletionVectorsFilesSize;
    long deletionVectorsRecords;

    private DataDeleteAttribution dataDeleteAttribution;

    void setDeleteAttribution(long filesWithDeletes, long filesWithPositionDeletes, long filesWithEqualityDeletes) {
        dataDeleteAttribution = new DataDeleteAttribution(filesWithDeletes, filesWithPositionDeletes, filesWithEqualityDeletes);
    }

    DataDeleteAttribution getDeleteAttribution() {
        if (dataDeleteAttribution == null) {
            throw new IllegalStateException("Delete attribution is not computed");
        }
        return dataDeleteAttribution;
    }

    void addFileStatistics(ContentFile<?> file) {
        switch (file.content()) {
            case DATA -> {
                dataFiles++;
                dataFilesSize += file.fileSizeInBytes();
                dataRecords += file.recordCount();
            }
            case EQUALITY_DELETES -> {
                equalityDeleteFiles++;
                equalityDeleteFilesSize += file.fileSizeInBytes();
                equalityDeleteRecords += file.recordCount();
            }
            case POSITION_DELETES -> {
                positionDeleteFiles++;
                positionDeleteFilesSize += file.fileSizeInBytes();
                positionDeleteRecords += file.recordCount();
                // Puffin position-delete files are counted twice, in the position-delete totals
                // and again as deletion vectors, so the deletion-vector figures are a subset of
                // the position-delete ones.
                if (FileFormat.PUFFIN == file.format()) {
                    deletionVectorsFiles++;
                    deletionVectorsFilesSize += file.fileSizeInBytes();
                    deletionVectorsRecords += file.recordCount();
                }
            }
            // Any other content kind, including null, throws IllegalStateException.
            case null, default -> throw new IllegalStateException("Unsupported file type: " + file.content());
        }
    }

    double averageDataFileSize() {
        // Zero data files give 0.0 rather than a division by zero; for example, 3 files totalling
        // 300 bytes give 100.0.
        return dataFiles == 0L ? 0.0 : ((double) dataFilesSize / dataFiles);
    }

    /**
     * Holds how many data files have any deletes, position deletes or equality deletes, exactly as
     * passed to setDeleteAttribution.
     */
    record DataDeleteAttribution(
            long filesWithDeletes,
            long filesWithPositionDeletes,
            long filesWithEqualityDeletes) {
    }
}
