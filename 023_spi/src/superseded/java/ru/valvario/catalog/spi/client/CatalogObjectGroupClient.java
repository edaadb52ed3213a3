/*
 * Manages object groups through the shared InternalCatalogClient. Groups are created, updated,
 * deleted, transferred in ownership and fetched by group name, and items are added and removed
 * within a named group. There are also listings of groups, of a group's items and of a group's
 * objects. Every method forwards to the delegate unchanged. The three listAll methods share one
 * pattern: request with no token, append the page's items, feed the returned token back, and stop
 * once it is null.
 */
package ru.valvario.catalog.spi.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.UUID;

import ru.valvario.catalog.spi.client.internal.InternalCatalogClient;
import ru.valvario.catalog.spi.model.ObjectGroupCreateRequest;
import ru.valvario.catalog.spi.model.ObjectGroupGrantOwnershipRequest;
import ru.valvario.catalog.spi.model.ObjectGroupInfo;
import ru.valvario.catalog.spi.model.ObjectGroupItemAddRequest;
import ru.valvario.catalog.spi.model.ObjectGroupItemInfo;
import ru.valvario.catalog.spi.model.ObjectGroupItemListResponse;
import ru.valvario.catalog.spi.model.ObjectGroupListResponse;
import ru.valvario.catalog.spi.model.ObjectGroupObjectInfo;
import ru.valvario.catalog.spi.model.ObjectGroupObjectListResponse;
import ru.valvario.catalog.spi.model.ObjectGroupUpdateRequest;

public class CatalogObjectGroupClient
{
    private final InternalCatalogClient delegate;

    public CatalogObjectGroupClient(InternalCatalogClient delegate)
    {
        this.delegate = delegate;
    }

    public void createObjectGroup(ObjectGroupCreateRequest request)
    {
        delegate.createObjectGroup(request);
    }

    public void updateObjectGroup(String objectGroupName, ObjectGroupUpdateRequest request)
    {
        delegate.updateObjectGroup(objectGroupName, request);
    }

    public void deleteObjectGroup(String objectGroupName)
    {
        delegate.deleteObjectGroup(objectGroupName);
    }

    public void grantObjectGroupOwnership(String objectGroupName, ObjectGroupGrantOwnershipRequest request)
    {
        delegate.grantObjectGroupOwnership(objectGroupName, request);
    }

    public ObjectGroupInfo getObjectGroup(String objectGroupName)
    {
        return delegate.getObjectGroup(objectGroupName);
    }

    public ObjectGroupListResponse listObjectGroups(ResultPage page)
    {
        return delegate.listObjectGroups(page);
    }

    /**
     * Pages through all groups. The do-while sends at least one request, so when there are no
     * groups the result is one call and an empty list.
     */
    public List<ObjectGroupInfo> listAllObjectGroups()
    {
        List<ObjectGroupInfo> res = new ArrayList<>();
        String nextPageToken = null;
        do {
            ObjectGroupListResponse response = listObjectGroups(new ResultPage(Optional.ofNullable(nextPageToken), OptionalInt.empty()));
            res.addAll(response.getItems());
            nextPageToken = response.getNextPageToken();
        } while (nextPageToken != null);
        return res;
    }

    /**
     * The item id and object type are optional filters, forwarded unchanged together with the
     * group name and page.
     */
    public ObjectGroupObjectListResponse listObjectGroupObjects(String objectGroupName, Optional<UUID> itemId, Optional<String> objectType, ResultPage page)
    {
        return delegate.listObjectGroupObjects(objectGroupName, itemId, objectType, page);
    }

    /**
     * Keeps the group name and both filters fixed across pages. For example, tokens t1, t2 and
     * then null give three calls, with their items appended in order.
     */
    public List<ObjectGroupObjectInfo> listAllObjectGroupObjects(String objectGroupName, Optional<UUID> itemId, Optional<String> objectType)
    {
        List<ObjectGroupObjectInfo> res = new ArrayList<>();
        String nextPageToken = null;
        do {
            ObjectGroupObjectListResponse response = listObjectGroupObjects(objectGroupName, itemId, objectType, new ResultPage(Optional.ofNullable(nextPageToken), OptionalInt.empty()));
            res.addAll(response.getItems());
            nextPageToken = response.getNextPageToken();
        } while (nextPageToken != null);
        return res;
    }

    public void addObjectGroupItem(String objectGroupName, ObjectGroupItemAddRequest request)
    {
        delegate.addObjectGroupItem(objectGroupName, request);
    }

    /**
     * Items are addressed by UUID within the named group, while groups themselves are addressed by
     * name.
     */
    public void deleteObjectGroupItem(String objectGroupName, UUID itemId)
    {
        delegate.deleteObjectGroupItem(objectGroupName, itemId);
    }

    public ObjectGroupItemListResponse listObjectGroupItems(String objectGroupName, ResultPage page)
    {
        return delegate.listObjectGroupItems(objectGroupName, page);
    }

    /**
     * Runs the same token loop over one group's items; only the page token changes between calls.
     */
    public List<ObjectGroupItemInfo> listAllObjectGroupItems(String objectGroupName)
    {
        List<ObjectGroupItemInfo> res = new ArrayList<>();
        String nextPageToken = null;
        do {
            ObjectGroupItemListResponse response = listObjectGroupItems(objectGroupName, new ResultPage(Optional.ofNullable(nextPageToken), OptionalInt.empty()));
            res.addAll(response.getItems());
            nextPageToken = response.getNextPageToken();
        } while (nextPageToken != null);
        return res;
    }
}
