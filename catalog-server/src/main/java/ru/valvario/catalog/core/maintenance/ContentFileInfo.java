/*
 * Holds the size, record count and delete flags of one content file; hasDeletes is true when
 * either flag is set.
 */
package ru.valvario.catalog.core.maintenance;

record ContentFileInfo(long fileSizeInBytes, long recordCount, boolean hasPositionDeletes, boolean hasEqualityDeletes) {

    boolean hasDeletes() {
        return hasPositionDeletes || hasEqualityDeletes;
    }
}
