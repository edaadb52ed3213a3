/*
 * Facade over InternalCatalogClient for object groups, the items added to a group (addressed by
 * UUID) and the objects a group resolves to. Every call forwards its arguments unchanged. Each of
 * the three paged lists has an all-pages companion that starts with an empty token, sends no page
 * size, and keeps requesting until getNextPageToken returns null. The companions send the same
 * group name and filters on every round.
 */
package ru.valvario.catalog.spi.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.UUID;

import ru.valvario.catalog.spi.client.internal.InternalCatalogClient;
import ru.valvario.catalog.spi.model.ObjectGroupCreateRequest;
import ru.valvario.catalog.spi.model.ObjectGroupInfo;
import ru.valvario.catalog.spi.model.ObjectGroupItemAddRequest;
import ru.valvario.catalog.spi.model.ObjectGroupItemInfo;
import ru.valvario.catalog.spi.model.ObjectGroupItemListResponse;
import ru.valvario.catalog.spi.model.ObjectGroupListResponse;
import ru.valvario.catalog.spi.model.ObjectGroupObjectInfo;
import ru.valvario.catalog.spi.model.ObjectGroupObjectListResponse;
import ru.valvario.catalog.spi.model.ObjectGroupUpdateRequest;

public class CatalogObjectGroupClient {
    private final InternalCatalogClient delegate;

    public CatalogObjectGroupClient(InternalCatalogClient delegate) {
        this.delegate = delegate;
    }

    public void createObjectGroup(ObjectGroupCreateRequest request) {
        delegate.createObjectGroup(request);
    }

    public void updateObjectGroup(String objectGroupName, ObjectGroupUpdateRequest request) {
        delegate.updateObjectGroup(objectGroupName, request);
    }

    public void deleteObjectGroup(String objectGroupName) {
        delegate.deleteObjectGroup(objectGroupName);
    }

    public ObjectGroupInfo getObjectGroup(String objectGroupName) {
        return delegate.getObjectGroup(objectGroupName);
    }

    public ObjectGroupListResponse listObjectGroups(ResultPage page) {
        return delegate.listObjectGroups(page);
    }

    public List<ObjectGroupInfo> listAllObjectGroups() {
        List<ObjectGroupInfo> res = new ArrayList<>();
        String nextPageToken = null;
        do {
            ObjectGroupListResponse response =
                    listObjectGroups(new ResultPage(Optional.ofNullable(nextPageToken), OptionalInt.empty()));
            res.addAll(response.getItems());
            nextPageToken = response.getNextPageToken();
        } while (nextPageToken != null);

        return res;
    }

    /**
     * itemId and objectType are optional narrowing criteria; leaving both empty passes no such
     * restriction to the delegate for the named group.
     */
    public ObjectGroupObjectListResponse listObjectGroupObjects(
            String objectGroupName, Optional<UUID> itemId, Optional<String> objectType, ResultPage page) {
        return delegate.listObjectGroupObjects(objectGroupName, itemId, objectType, page);
    }

    /**
     * The group name, itemId and objectType are fixed across the loop and only the page token
     * changes, so every page belongs to one query. A group whose first response has a null token
     * costs exactly one request.
     */
    public List<ObjectGroupObjectInfo> listAllObjectGroupObjects(
            String objectGroupName, Optional<UUID> itemId, Optional<String> objectType) {
        List<ObjectGroupObjectInfo> res = new ArrayList<>();
        String nextPageToken = null;
        do {
            ObjectGroupObjectListResponse response = listObjectGroupObjects(
                    objectGroupName,
                    itemId,
                    objectType,
                    new ResultPage(Optional.ofNullable(nextPageToken), OptionalInt.empty()));
            res.addAll(response.getItems());
            nextPageToken = response.getNextPageToken();
        } while (nextPageToken != null);

        return res;
    }

    /**
     * Items are added by group name plus request, but removed by group name plus item UUID, so the
     * id has to be read back, for example from listObjectGroupItems, before an item can be
     * deleted.
     */
    public void addObjectGroupItem(String objectGroupName, ObjectGroupItemAddRequest request) {
        delegate.addObjectGroupItem(objectGroupName, request);
    }

    public void deleteObjectGroupItem(String objectGroupName, UUID itemId) {
        delegate.deleteObjectGroupItem(objectGroupName, itemId);
    }

    public ObjectGroupItemListResponse listObjectGroupItems(String objectGroupName, ResultPage page) {
        return delegate.listObjectGroupItems(objectGroupName, page);
    }

    /**
     * Walks listObjectGroupItems for one group, collecting each page in order until the next page
     * token is null.
     */
    public List<ObjectGroupItemInfo> listAllObjectGroupItems(String objectGroupName) {
        List<ObjectGroupItemInfo> res = new ArrayList<>();
        String nextPageToken = null;
        do {
            ObjectGroupItemListResponse response =
                    listObjectGroupItems(
                            objectGroupName,
                            new ResultPage(Optional.ofNullable(nextPageToken), OptionalInt.empty()));
            res.addAll(response.getItems());
            nextPageToken = response.getNextPageToken();
        } while (nextPageToken != null);

        return res;
    }
}
