/*
 * Walks the items of an object group page by page and hands them to a callback. Object ids are
 * grouped into sets, while namespace and catalog items are passed one at a time. Group details are
 * fetched once, then the internal item list is paged with the caller's batch size. Pending object
 * ids are flushed before any namespace or catalog callback and once more at the end, so the
 * callback sees items in list order.
 */
package ru.valvario.catalog.core.maintenance;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import ru.valvario.catalog.core.ResultPageIterator;
import ru.valvario.catalog.core.objectgroup.ObjectGroupDetails;
import ru.valvario.catalog.core.objectgroup.ObjectGroupInternalItemInfo;
import ru.valvario.catalog.store.ObjectGroupStore;

final class ObjectGroupItemProcessor
{
    /**
     * Receiver for the three item kinds; an item with neither an object id nor a namespace id is
     * reported as the whole catalog.
     */
    interface ItemCallback
    {
        void onCatalog(UUID catalogId);

        void onNamespace(UUID namespaceId);

        void onObjects(Set<UUID> objectIds);
    }

    private final ObjectGroupStore objectGroupStore;

    ObjectGroupItemProcessor(ObjectGroupStore objectGroupStore)
    {
        this.objectGroupStore = Objects.requireNonNull(objectGroupStore, "objectGroupStore is null");
    }

    void processItems(UUID objectGroupId, int batchSize, ItemCallback callback)
    {
        ObjectGroupDetails details = objectGroupStore.details(objectGroupId).orElse(null);
        // An unknown group id does nothing, and no callback is made.
        if (details == null) {
            return;
        }
        processItems(details, batchSize, callback);
    }

    void processItems(ObjectGroupDetails details, int batchSize, ItemCallback callback)
    {
        UUID catalogId = details.catalogId();
        // batchSize sets both the page size requested from the store and the largest object set
        // handed to onObjects.
        ResultPageIterator<ObjectGroupInternalItemInfo> itemIterator =
                new ResultPageIterator<>(
                        page -> objectGroupStore.listInternalItems(details.objectGroupId(), page),
                        batchSize);
        Set<UUID> pendingObjectIds = new HashSet<>();
        while (itemIterator.hasNext()) {
            ObjectGroupInternalItemInfo item = itemIterator.next();
            if (item.objectId() != null) {
                pendingObjectIds.add(item.objectId());
                // Example with batchSize 2: objects A, B, C and then namespace N give
                // onObjects{A,B}, then onObjects{C} when N arrives, then onNamespace(N). Duplicate
                // ids inside one pending set collapse.
                if (pendingObjectIds.size() >= batchSize) {
                    // Set.copyOf gives the callback its own unmodifiable set, so clearing the
                    // pending set next does not change what was passed.
                    callback.onObjects(Set.copyOf(pendingObjectIds));
                    pendingObjectIds.clear();
                }
                continue;
            }

            if (!pendingObjectIds.isEmpty()) {
                callback.onObjects(Set.copyOf(pendingObjectIds));
                pendingObjectIds.clear();
            }
            if (item.namespaceId() != null) {
                callback.onNamespace(item.namespaceId());
            }
            else {
                callback.onCatalog(catalogId);
            }
        }
        if (!pendingObjectIds.isEmpty()) {
            callback.onObjects(Set.copyOf(pendingObjectIds));
        }
    }
}
