/*
 * Declares the contract for object groups: named groups with an owner, a description and an
 * optional target, plus items that attach further targets to a group. Groups are read by id or by
 * name and listed in pages. A group's member objects can be listed with optional type and catalog
 * narrowing.
 */
package ru.valvario.catalog.store;

import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import ru.valvario.catalog.core.objectgroup.ObjectGroupDetails;
import ru.valvario.catalog.core.objectgroup.ObjectGroupObjectDetails;
import ru.valvario.catalog.core.objectgroup.ObjectGroupObjectDetailsListResult;
import ru.valvario.catalog.core.objectgroup.ObjectGroupTarget;
import ru.valvario.catalog.iceberg.ValvaRioIcebergObjectType;
import ru.valvario.catalog.spi.client.ResultPage;
import ru.valvario.catalog.spi.model.ObjectGroupItemListResponse;
import ru.valvario.catalog.spi.model.ObjectGroupListResponse;

public interface ObjectGroupStore {
    /**
     * The caller supplies the group id; because target is Optional, a group can be created without
     * one and receive targets later through addItem.
     */
    boolean createIfNotExists(
            String groupName,
            UUID id,
            UUID ownerId,
            String description,
            Optional<ObjectGroupTarget> target);

    boolean updateIfExists(
            UUID groupId,
            String groupName,
            String description);

    boolean updateOwnerIfExists(
            UUID groupId,
            UUID ownerId);

    boolean deleteIfExists(UUID engineId, String groupName);

    Optional<ObjectGroupDetails> details(UUID groupId);

    Optional<ObjectGroupDetails> details(String groupName);

    ObjectGroupListResponse list(ResultPage page, Predicate<ObjectGroupDetails> filter);

    /**
     * Unlike listItems, this pages resolved object details with optional type and catalog
     * narrowing plus a predicate; listItems pages the group's raw items and takes no predicate.
     */
    ObjectGroupObjectDetailsListResult listObjects(
            UUID groupId,
            Optional<ValvaRioIcebergObjectType> type,
            Optional<UUID> catalogId,
            ResultPage page,
            Predicate<ObjectGroupObjectDetails> filter);

    void addItem(UUID groupId, ObjectGroupTarget target);

    /**
     * An item is removed by its own id, not by its group id and target.
     */
    boolean deleteItemIfExists(UUID itemId);

    ObjectGroupItemListResponse listItems(UUID groupId, ResultPage page);
}
