/*
 * Wraps an InternalCatalogClient for object-group operations. Each single-call method hands its
 * arguments straight to the delegate and returns its result unchanged. Three listAll methods build
 * on this class's paged list methods. Each calls its list method again with the page token from
 * the previous response until a response has no next token, collecting the items of every page
 * into one new list. The delegate is the only state; it is set once in the constructor, and every
 * call goes through it.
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
    /**
     * Receives every call; no method here checks or changes the arguments before passing them on.
     */
    private final InternalCatalogClient delegate;

    /**
     * Stores the delegate as given; a null delegate is not rejected here and fails only when the
     * first method is called.
     */
    public CatalogObjectGroupClient(InternalCatalogClient delegate) {
        this.delegate = delegate;
    }

    /**
     * Создаёт OBJECT_GROUP.
     */
    public void createObjectGroup(ObjectGroupCreateRequest request) {
        delegate.createObjectGroup(request);
    }

    /**
     * Обновляет OBJECT_GROUP.
     */
    public void updateObjectGroup(String objectGroupName, ObjectGroupUpdateRequest request) {
        delegate.updateObjectGroup(objectGroupName, request);
    }

    /**
     * Удаляет OBJECT_GROUP.
     */
    public void deleteObjectGroup(String objectGroupName) {
        delegate.deleteObjectGroup(objectGroupName);
    }

    /**
     * Возвращает информацию об OBJECT_GROUP.
     */
    public ObjectGroupInfo getObjectGroup(String objectGroupName) {
        return delegate.getObjectGroup(objectGroupName);
    }

    /**
     * Возвращает список OBJECT_GROUP.
     */
    public ObjectGroupListResponse listObjectGroups(ResultPage page) {
        return delegate.listObjectGroups(page);
    }

    /**
     * Возвращает список всех OBJECT_GROUP.
     */
    public List<ObjectGroupInfo> listAllObjectGroups() {
        List<ObjectGroupInfo> res = new ArrayList<>();
        // Null marks the first request: Optional.ofNullable turns it into an empty token, so the
        // first page is requested without one.
        String nextPageToken = null;
        do {
            // Page size is left empty, so each request uses whatever size the delegate applies
            // when none is given.
            ObjectGroupListResponse response = listObjectGroups(new ResultPage(Optional.ofNullable(nextPageToken), OptionalInt.empty()));
            res.addAll(response.getItems());
            nextPageToken = response.getNextPageToken();
        } while (nextPageToken != null);
        return res;
    }

    /**
     * Both filters are optional and passed through as given. Unlike listAllObjectGroupObjects,
     * this returns the single page selected by page.
     */
    public ObjectGroupObjectListResponse listObjectGroupObjects(
            String objectGroupName,
            Optional<UUID> itemId,
            Optional<String> objectType,
            ResultPage page) {
        return delegate.listObjectGroupObjects(objectGroupName, itemId, objectType, page);
    }

    /**
     * Поиск объектов группы.
     */
    public ObjectGroupObjectListResponse searchObjectGroupObjects(
            String objectGroupName,
            String search,
            Optional<String> objectType,
            ResultPage page) {
        // The search string is required here, unlike the optional type filter. There is no listAll
        // counterpart, so callers page through search results themselves.
        return delegate.searchObjectGroupObjects(objectGroupName, search, objectType, page);
    }

    /**
     * Возвращает список всех объектов группы.
     */
    public List<ObjectGroupObjectInfo> listAllObjectGroupObjects(
            String objectGroupName,
            Optional<UUID> itemId,
            Optional<String> objectType) {
        List<ObjectGroupObjectInfo> res = new ArrayList<>();
        String nextPageToken = null;
        do {
            // Same token loop as listAllObjectGroups. The group name and both filters are repeated
            // unchanged on every request, so all pages come from one query.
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
     * Добавляет элемент в OBJECT_GROUP.
     */
    public void addObjectGroupItem(String objectGroupName, ObjectGroupItemAddRequest request) {
        delegate.addObjectGroupItem(objectGroupName, request);
    }

    /**
     * Удаляет элемент из OBJECT_GROUP.
     */
    public void deleteObjectGroupItem(String objectGroupName, UUID itemId) {
        delegate.deleteObjectGroupItem(objectGroupName, itemId);
    }

    /**
     * Возвращает список элементов OBJECT_GROUP.
     */
    public ObjectGroupItemListResponse listObjectGroupItems(String objectGroupName, ResultPage page) {
        return delegate.listObjectGroupItems(objectGroupName, page);
    }

    /**
     * Возвращает список всех элементов OBJECT_GROUP.
     */
    public List<ObjectGroupItemInfo> listAllObjectGroupItems(String objectGroupName) {
        List<ObjectGroupItemInfo> res = new ArrayList<>();
        String nextPageToken = null;
        do {
            // Item pages are gathered with the same token loop, keyed only by the group name.
            ObjectGroupItemListResponse response = listObjectGroupItems(
                    objectGroupName,
                    new ResultPage(Optional.ofNullable(nextPageToken), OptionalInt.empty()));
            res.addAll(response.getItems());
            nextPageToken = response.getNextPageToken();
        } while (nextPageToken != null);
        return res;
    }
}
