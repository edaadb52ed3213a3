/*
 * Holds an object's id, owner, metadata location and view flag, plus a heap-size estimate that the
 * metadata cache uses as the entry weight; the estimate adds an owner UUID only when ownerId is
 * non-null.
 */
package ru.valvario.catalog.iceberg.table;

import io.airlift.slice.SizeOf;

import java.util.UUID;

public record IcebergObjectDetails(UUID objectId, UUID ownerId, String metadataLocation, boolean mv) {
    private static final int INSTANCE_SIZE = SizeOf.instanceSize(IcebergObjectDetails.class);
    private static final int UUID_INSTANCE_SIZE = SizeOf.instanceSize(UUID.class);

    public int estimatedSize() {
        return (int) (INSTANCE_SIZE + UUID_INSTANCE_SIZE + (ownerId != null ? UUID_INSTANCE_SIZE : 0) + SizeOf.estimatedSizeOf(metadataLocation));
    }
}
