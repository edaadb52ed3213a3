/*
 * Declares storage for object groups within a catalog. It covers creation, renaming, owner changes
 * and deletion, lookup by id or name, and paged listing of groups, their items and their member
 * objects. It also finds the groups that contain a given object.
 */
package ru.valvario.catalog.store;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import ru.valvario.catalog.core.PageData;
import ru.valvario.catalog.core.objectgroup.ObjectGroupDetails;
import ru.valvario.catalog.core.objectgroup.ObjectGroupInternalItemInfo;
import ru.valvario.catalog.core.objectgroup.ObjectGroupObjectDetails;
import ru.valvario.catalog.core.objectgroup.ObjectGroupObjectDetailsListResult;
import ru.valvario.catalog.core.objectgroup.ObjectGroupTarget;
import ru.valvario.catalog.iceberg.ValvaRioIcebergObjectType;
import ru.valvario.catalog.spi.client.ResultPage;
import ru.valvario.catalog.spi.model.ObjectGroupItemListResponse;
import ru.valvario.catalog.spi.model.ObjectGroupListResponse;

public interface ObjectGroupStore
{
    /**
     * A group is created in one catalog and may start with an optional target.
     */
    boolean createIfNotExists(String name, UUID catalogId, UUID ownerId, String description, Optional<ObjectGroupTarget> target);

    boolean updateIfExists(UUID groupId, String name, String description);

    boolean updateOwnerIfExists(UUID groupId, UUID ownerId);

    /**
     * Delete takes both id and name, while the owner update needs only the id.
     */
    boolean deleteIfExists(UUID groupId, String name);

    Optional<ObjectGroupDetails> details(UUID groupId);

    Optional<ObjectGroupDetails> details(String groupName);

    ObjectGroupListResponse list(ResultPage resultPage, Predicate<ObjectGroupDetails> filter);

    ObjectGroupObjectDetailsListResult listObjects(UUID groupId, Optional<ValvaRioIcebergObjectType> filterType, Optional<UUID> itemId, ResultPage resultPage, Predicate<ObjectGroupObjectDetails> filter);

    /**
     * Unlike listObjects, which narrows by item id, this narrows by namespace prefix and
     * object name.
     */
    ObjectGroupObjectDetailsListResult searchObjects(UUID groupId, Optional<String> filterNamespacePrefix, Optional<String> filterObjectName, Optional<ValvaRioIcebergObjectType> filterType, ResultPage resultPage, Predicate<ObjectGroupObjectDetails> filter);

    /**
     * Adding an item returns nothing, unlike deleteItemIfExists, which returns a boolean.
     */
    void addItem(UUID groupId, ObjectGroupTarget target);

    boolean deleteItemIfExists(UUID groupId, UUID itemUuid);

    ObjectGroupItemListResponse listItems(UUID groupId, ResultPage resultPage);

    PageData<ObjectGroupInternalItemInfo> listInternalItems(UUID groupId, ResultPage resultPage);

    /**
     * The reverse lookup needs catalog, namespace and object ids, and returns a plain list rather
     * than a page.
     */
    List<ObjectGroupDetails> listGroupsContainingObject(UUID catalogId, UUID namespaceId, UUID objectId);
}
