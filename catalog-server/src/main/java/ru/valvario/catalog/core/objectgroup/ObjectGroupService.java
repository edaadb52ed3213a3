/*
 * Manages object groups, which are named sets of items that each cover a whole catalog, one
 * namespace or one object, and keeps them through ObjectGroupStore. Most calls first resolve the
 * group by its normalized name, then authorize the principal against the group's securable, then
 * call the store. Create, update, delete, ownership transfer and item add and delete all run under
 * one lock held by this instance, so each read-compare-write sequence runs without interleaving;
 * the read calls do not take the lock. Listing, searching and adding items run inside
 * catalogService.execute, so catalog-scoped lookups and per-object authorization can use the
 * catalog context. resolveTarget turns a namespace name and an object name into the target of an
 * item.
 */
package ru.valvario.catalog.core.objectgroup;

import com.google.common.annotations.VisibleForTesting;
import com.google.inject.Inject;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BiFunction;
import java.util.function.Predicate;

import ru.valvario.catalog.CatalogObjectNameValidation;
import ru.valvario.catalog.core.maintenance.MaintenanceOperationObject;
import ru.valvario.catalog.core.principal.AuthenticatedPrincipal;
import ru.valvario.catalog.core.security.authorization.Authorizer;
import ru.valvario.catalog.core.security.authorization.PrivilegeInternalService;
import ru.valvario.catalog.core.security.authorization.predicate.AuthorizerObjectGroupPredicate;
import ru.valvario.catalog.core.security.authorization.predicate.AuthorizerObjectPredicate;
import ru.valvario.catalog.iceberg.ValvaRioIcebergObjectType;
import ru.valvario.catalog.iceberg.catalog.IcebergCatalogContext;
import ru.valvario.catalog.iceberg.catalog.IcebergCatalogService;
import ru.valvario.catalog.iceberg.namespace.IcebergNamespaceService;
import ru.valvario.catalog.iceberg.table.IcebergInternalTableService;
import ru.valvario.catalog.iceberg.table.IcebergObjectDetails;
import ru.valvario.catalog.iceberg.table.IcebergObjectSearchSpec;
import ru.valvario.catalog.spi.client.ResultPage;
import ru.valvario.catalog.spi.exception.CatalogBadRequestException;
import ru.valvario.catalog.spi.exception.CatalogObjectGroupAlreadyExistsException;
import ru.valvario.catalog.spi.exception.CatalogObjectGroupDoesNotExistException;
import ru.valvario.catalog.spi.exception.CatalogObjectGroupItemDoesNotExistException;
import ru.valvario.catalog.spi.exception.iceberg.IcebergNamespaceDoesNotExistException;
import ru.valvario.catalog.spi.exception.iceberg.IcebergObjectDoesNotExistException;
import ru.valvario.catalog.spi.model.ObjectGroupCreateRequest;
import ru.valvario.catalog.spi.model.ObjectGroupInfo;
import ru.valvario.catalog.spi.model.ObjectGroupItemAddRequest;
import ru.valvario.catalog.spi.model.ObjectGroupItemListResponse;
import ru.valvario.catalog.spi.model.ObjectGroupListResponse;
import ru.valvario.catalog.spi.model.ObjectGroupObjectListResponse;
import ru.valvario.catalog.spi.model.ObjectGroupUpdateRequest;
import ru.valvario.catalog.store.ObjectGroupStore;

import static java.util.Objects.requireNonNull;

public class ObjectGroupService {
    private final Authorizer authorizer;
    private final IcebergCatalogService catalogService;
    private final IcebergNamespaceService namespaceService;
    private final IcebergInternalTableService tableService;
    private final ObjectGroupStore store;
    private final PrivilegeInternalService privilegeInternalService;
    /**
     * Serializes the mutating calls of this service instance, so that the check (details, owner,
     * existence) and the store write that depends on it are not interleaved.
     */
    private final Lock lock = new ReentrantLock();

    @Inject
    public ObjectGroupService(
            Authorizer authorizer,
            IcebergCatalogService catalogService,
            IcebergNamespaceService namespaceService,
            IcebergInternalTableService tableService,
            ObjectGroupStore store,
            PrivilegeInternalService privilegeInternalService
    ) {
        this.authorizer = requireNonNull(authorizer, "authorizer");
        this.catalogService = requireNonNull(catalogService, "catalogService");
        this.namespaceService = requireNonNull(namespaceService, "namespaceService");
        this.tableService = requireNonNull(tableService, "tableService");
        this.store = requireNonNull(store, "store");
        this.privilegeInternalService = requireNonNull(privilegeInternalService, "privilegeInternalService");
    }

    /**
     * The names are normalized and create authorization runs before the lock is taken, so a bad
     * name or a refused principal fails without waiting on the lock. Authorization takes no
     * securable because the group does not exist yet.
     */
    public void create(AuthenticatedPrincipal principal, ObjectGroupCreateRequest request) {
        String normalizedObjectGroupName = CatalogObjectNameValidation.VALIDATION_OBJECT_GROUP.normalizeObjectName(request.getGroupName());
        String catalogName = CatalogObjectNameValidation.VALIDATION_CATALOG.normalizeObjectName(request.getCatalogName());
        authorizer.authorizeObjectGroupCreate(principal);
        lock.lock();
        try {
            // The target is resolved inside the catalog context, so the namespace and object names
            // are looked up in that catalog. When both names are null the empty target goes to the
            // store unchanged, whereas addItem rejects that case.
            catalogService.execute(principal, catalogName, catalogContext -> {
                Optional<ObjectGroupTarget> target =
                        resolveTarget(catalogContext, request.getNamespaceName(), request.getObjectName());
                boolean created = store.createIfNotExists(
                        normalizedObjectGroupName,
                        catalogContext.catalogId(),
                        principal.id(),
                        request.getDescription(),
                        target);
                // createIfNotExists returns false when the normalized name is already taken, and
                // that becomes the already-exists error. The lambda returns null only because
                // execute expects a value.
                if (!created) {
                    throw new CatalogObjectGroupAlreadyExistsException(normalizedObjectGroupName);
                }
                return null;
            });
        } finally {
            lock.unlock();
        }
    }

    /**
     * A null field in the request means "leave unchanged". A request in which both fields are null
     * is rejected before the lock is taken.
     */
    public void update(AuthenticatedPrincipal principal, String objectGroupName, ObjectGroupUpdateRequest request) {
        if ((request.getGroupName() == null) && (request.getDescription() == null)) {
            throw new CatalogBadRequestException("Nothing to update");
        }

        lock.lock();
        try {
            ObjectGroupDetails details = resolveDetails(objectGroupName);
            authorizer.authorizeObjectGroupAlter(principal, details.toSecurable());
            String newObjectGroupName = request.getGroupName() != null
                    ? CatalogObjectNameValidation.VALIDATION_OBJECT_GROUP.normalizeObjectName(request.getGroupName().getValue())
                    : details.objectGroupName();
            String newDescription = request.getDescription() != null
                    ? request.getDescription().getValue()
                    : details.description();
            // When the normalized new name and the new description both equal the stored values,
            // the call returns without writing. For example, a request that gives only the current
            // description does not touch the store.
            if (Objects.equals(newObjectGroupName, details.objectGroupName()) &&
                    Objects.equals(newDescription, details.description())) {
                return;
            }

            // A false result means the group row was gone by the time of the write, even though it
            // was just resolved, and this is reported as does-not-exist.
            boolean updated = store.updateIfExists(details.objectGroupId(), newObjectGroupName, newDescription);
            if (!updated) {
                throw new CatalogObjectGroupDoesNotExistException(details.objectGroupName());
            }
        } finally {
            lock.unlock();
        }
    }

    public void delete(AuthenticatedPrincipal principal, String objectGroupName) {
        lock.lock();
        try {
            ObjectGroupDetails details = resolveDetails(objectGroupName);
            authorizer.authorizeObjectGroupDrop(principal, details.toSecurable());

            // Both the id and the name are passed to the store, so the delete matches the row that
            // was resolved above.
            boolean deleted = store.deleteIfExists(details.objectGroupId(), details.objectGroupName());
            if (!deleted) {
                throw new CatalogObjectGroupDoesNotExistException(details.objectGroupName());
            }

            // Runs only after a row has actually been deleted, and still under the lock.
            privilegeInternalService.clearPrivileges();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns false without writing when the new principal already owns the group, and true after
     * a successful update. A group whose ownerId is empty never equals Optional.of(id), so it
     * always gets an update.
     */
    public boolean grantOwnership(
            AuthenticatedPrincipal principal,
            String objectGroupName,
            AuthenticatedPrincipal newOwnerPrincipal) {
        lock.lock();
        try {
            ObjectGroupDetails details = resolveDetails(objectGroupName);
            authorizer.authorizeGrantOwnership(principal, details.toSecurable());

            if (details.ownerId().equals(Optional.of(newOwnerPrincipal.id()))) {
                return false;
            }

            boolean updated = store.updateOwnerIfExists(details.objectGroupId(), newOwnerPrincipal.id());
            if (!updated) {
                throw new CatalogObjectGroupDoesNotExistException(details.objectGroupName());
            }
            return true;
        } finally {
            lock.unlock();
        }
    }

    /**
     * The lock is not taken. The group is resolved before authorization, so an unknown name gives
     * does-not-exist before any privilege check runs.
     */
    public ObjectGroupInfo info(AuthenticatedPrincipal principal, String objectGroupName) {
        ObjectGroupDetails details = resolveDetails(objectGroupName);
        authorizer.authorizeObjectGroupDescribe(principal, details.toSecurable());
        return details.toInfo();
    }

    /**
     * The authorizer returns a predicate over securables. It is adapted here to ObjectGroupDetails
     * and handed to the store together with the page.
     */
    public ObjectGroupListResponse list(AuthenticatedPrincipal principal, ResultPage page) {
        AuthorizerObjectGroupPredicate authorizerPredicate = authorizer.authorizeObjectGroupList(principal);
        Predicate<ObjectGroupDetails> predicate = details -> authorizerPredicate.test(details.toSecurable());
        return store.list(page, predicate);
    }

    public ObjectGroupObjectListResponse listObjectsForApi(
            AuthenticatedPrincipal principal,
            String objectGroupName,
            Optional<UUID> itemId,
            Optional<String> objectType,
            ResultPage page) {
        // The object type is parsed before the group lookup: an unknown type string gives a bad
        // request, and an absent type means no type filter.
        Optional<ValvaRioIcebergObjectType> parsedObjectType = objectType.map(
                s -> ValvaRioIcebergObjectType.parse(s).orElseThrow(
                        () -> new CatalogBadRequestException("Invalid object type: " + s)));

        ObjectGroupDetails details = resolveDetails(objectGroupName);
        return listObjectsInternal(
                principal,
                details,
                itemId,
                parsedObjectType,
                page,
                (catalogName, result) ->  new ObjectGroupObjectListResponse(
                        result.items().stream()
                                .map(item -> item.toInfo(catalogName))
                                .toList(),
                        result.nextPageToken(),
                        result.prevPageToken()));
    }

    /**
     * Searches the group's objects by the dotted search argument ("object", "namespace.object" or
     * "catalog.namespace.object"). The group's objects all live in its catalog, so a catalog
     * segment that its catalog name does not contain matches nothing, as does a search without
     * any segment.
     */
    public ObjectGroupObjectListResponse searchObjectsForApi(
            AuthenticatedPrincipal principal,
            String objectGroupName,
            String search,
            Optional<String> objectType,
            ResultPage page) {
        // The group is resolved before the search is checked, so an unknown group name still fails
        // even when the search would match nothing.
        Optional<IcebergObjectSearchSpec> searchSpec = IcebergObjectSearchSpec.parse(search, objectType);
        ObjectGroupDetails details = resolveDetails(objectGroupName);
        // The catalog segment is checked as a substring of the lowercased catalog name, not for
        // equality. For example, the segment "prod" passes for a catalog named "Prod_Main",
        // because "prod_main" contains "prod".
        if (searchSpec.isEmpty() || !searchSpec.get().hasIdentifierSegment() || searchSpec.get().catalogSegment()
                .filter(segment -> !details.catalogName().toLowerCase(Locale.ROOT).contains(segment))
                .isPresent()) {
            // Returns an empty page with no page tokens, and the store is never queried.
            return new ObjectGroupObjectListResponse(List.of(), null, null);
        }

        IcebergObjectSearchSpec spec = searchSpec.get();
        return catalogService.execute(
                principal,
                details.catalogId(),
                details.catalogName(),
                catalogContext -> {
                    // Authorization happens inside the catalog context because the per-object
                    // predicate combines each object's securable with
                    // catalogContext.toSecurable().
                    AuthorizerObjectPredicate authorizerPredicate = authorizer.authorizeObjectGroupListObjects(
                            principal, details.toSecurable());
                    Predicate<ObjectGroupObjectDetails> predicate =
                            info -> authorizerPredicate.test(info.toSecurable(catalogContext.toSecurable()));
                    // Only the namespace and object segments reach the store, because the catalog
                    // segment has already been checked against this group's catalog.
                    ObjectGroupObjectDetailsListResult result = store.searchObjects(
                            details.objectGroupId(),
                            spec.namespaceSegment(),
                            spec.objectNameSegment(),
                            spec.objectType(),
                            page,
                            predicate);
                    return new ObjectGroupObjectListResponse(
                            result.items().stream()
                                    .map(item -> item.toInfo(details.catalogName()))
                                    .toList(),
                            result.nextPageToken(),
                            result.prevPageToken());
                });
    }

    /**
     * The groups that contain the object: through an item naming the object, its namespace, or
     * the whole catalog. No authorization is done here.
     */
    public List<ObjectGroupDetails> listGroupsContainingObject(UUID catalogId, UUID namespaceId, UUID objectId) {
        // No lock is taken and no name is normalized; the ids go straight to the store.
        return store.listGroupsContainingObject(catalogId, namespaceId, objectId);
    }

    /**
     * Used by maintenance: the group is looked up by id, the object type is mandatory, and there
     * is no item filter. Each object becomes a MaintenanceOperationObject that carries the group's
     * catalog name.
     */
    public ObjectGroupObjectDetailsListResultForMaintenance listObjectsForMaintenance(
            AuthenticatedPrincipal principal,
            String objectGroupName,
            UUID objectGroupId,
            ValvaRioIcebergObjectType objectType,
            ResultPage page) {
        // The name serves only the error message, so a group that has been renamed since its id
        // was captured still resolves.
        ObjectGroupDetails details = resolveDetails(objectGroupName, objectGroupId);
        return listObjectsInternal(
                principal,
                details,
                Optional.empty(),
                Optional.of(objectType),
                page,
                (catalogName, result) -> new ObjectGroupObjectDetailsListResultForMaintenance(
                        catalogName,
                        result.items().stream()
                                .map(item -> new MaintenanceOperationObject(
                                        catalogName,
                                        item.namespaceName(),
                                        item.objectName(),
                                        item.objectId()))
                                .toList(),
                        result.nextPageToken(),
                        result.prevPageToken()));
    }

    /**
     * Shared listing path for the API and for maintenance. The caller's converter receives the
     * group's catalog name and the raw store page, and decides the shape of the result. An empty
     * objectGroupItemId lists the objects of all items.
     */
    private <T> T listObjectsInternal(
            AuthenticatedPrincipal principal,
            ObjectGroupDetails objectGroupDetails,
            Optional<UUID> objectGroupItemId,
            Optional<ValvaRioIcebergObjectType> objectType,
            ResultPage page,
            BiFunction<String, ObjectGroupObjectDetailsListResult, T> converter) {
        // The catalog is addressed by the group's stored id and name, not by a name from the
        // request.
        return catalogService.execute(
                principal,
                objectGroupDetails.catalogId(),
                objectGroupDetails.catalogName(),
                catalogContext -> {
                    AuthorizerObjectPredicate authorizerPredicate = authorizer.authorizeObjectGroupListObjects(
                            principal, objectGroupDetails.toSecurable());
                    Predicate<ObjectGroupObjectDetails> predicate =
                            info -> authorizerPredicate.test(info.toSecurable(catalogContext.toSecurable()));
                    ObjectGroupObjectDetailsListResult result = store.listObjects(
                            objectGroupDetails.objectGroupId(),
                            objectType,
                            objectGroupItemId,
                            page,
                            predicate
                    );
                    return converter.apply(objectGroupDetails.catalogName(), result);
                });
    }

    /**
     * Alter authorization is checked before entering the catalog, so a refused principal never
     * triggers any namespace or object lookups.
     */
    public void addItem(AuthenticatedPrincipal principal,
                        String objectGroupName,
                        ObjectGroupItemAddRequest request) {
        String normalizedObjectGroupName = CatalogObjectNameValidation.VALIDATION_OBJECT_GROUP.normalizeObjectName(objectGroupName);

        lock.lock();
        try {
            ObjectGroupDetails details = resolveDetails(normalizedObjectGroupName);

            authorizer.authorizeObjectGroupAlter(principal, details.toSecurable());

            catalogService.execute(
                    principal,
                    details.catalogId(),
                    details.catalogName(),
                    catalogContext -> {
                        Optional<ObjectGroupTarget> target =
                                resolveTarget(catalogContext, request.getNamespaceName(), request.getObjectName());
                        // Unlike create, a target that is empty (both names null) is rejected
                        // here. A wildcard namespace gives a non-empty catalog-wide target and is
                        // accepted.
                        if (target.isEmpty()) {
                            throw new CatalogBadRequestException("Either namespace name or object name must be provided");
                        }
                        store.addItem(details.objectGroupId(), target.get());
                        return null;
                    });
        } finally {
            lock.unlock();
        }
    }

    public void deleteItem(AuthenticatedPrincipal principal,
                           String objectGroupName,
                           UUID itemId) {
        // A null id is rejected before the lock is taken.
        if (itemId == null) {
            throw new CatalogBadRequestException("Iceberg object group item ID cannot be empty");
        }

        lock.lock();
        try {
            ObjectGroupDetails details = resolveDetails(objectGroupName);

            authorizer.authorizeObjectGroupAlter(principal, details.toSecurable());

            // False means that no item with this id exists in this group.
            boolean deleted = store.deleteItemIfExists(details.objectGroupId(), itemId);
            if (!deleted) {
                throw new CatalogObjectGroupItemDoesNotExistException(details.objectGroupName(), itemId.toString());
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Needs only describe authorization and takes no lock.
     */
    public ObjectGroupItemListResponse listItems(AuthenticatedPrincipal principal,
                                                 String objectGroupName,
                                                 ResultPage page) {
        ObjectGroupDetails details = resolveDetails(objectGroupName);

        authorizer.authorizeObjectGroupDescribe(principal, details.toSecurable());

        return store.listItems(details.objectGroupId(), page);
    }

    public UUID resolveIdForMaintenance(String objectGroupName) {
        return resolveDetails(objectGroupName).objectGroupId();
    }

    /**
     * The same normalized name is used for the lookup and in the does-not-exist error.
     */
    @VisibleForTesting
    public ObjectGroupDetails resolveDetails(String objectGroupName) {
        String normalizedObjectGroupName = CatalogObjectNameValidation.VALIDATION_OBJECT_GROUP.normalizeObjectName(objectGroupName);
        return store.details(normalizedObjectGroupName)
                .orElseThrow(() -> new CatalogObjectGroupDoesNotExistException(normalizedObjectGroupName));
    }

    private ObjectGroupDetails resolveDetails(String objectGroupName, UUID objectGroupId) {
        String normalizedObjectGroupName = CatalogObjectNameValidation.VALIDATION_OBJECT_GROUP.normalizeObjectName(objectGroupName);
        return store.details(objectGroupId)
                .orElseThrow(() -> new CatalogObjectGroupDoesNotExistException(normalizedObjectGroupName));
    }

    /**
     * Cases: (null, null) gives empty; (null, "t") is rejected; ("*", null or "*") gives a
     * catalog-wide target with both ids empty; ("*", "t") is rejected; ("ns", null or "*") gives a
     * target holding the namespace id; ("ns", "t") gives a target holding only the object id.
     */
    private Optional<ObjectGroupTarget> resolveTarget(IcebergCatalogContext catalogContext,
                                                      String namespaceName,
                                                      String objectName) {
        if (namespaceName == null) {
            if (objectName == null) {
                return Optional.empty();
            } else {
                throw new CatalogBadRequestException("Object name cannot be set when namespace name is not present");
            }
        }

        // The wildcard test trims the value first, so " * " counts as a wildcard.
        if (isWildcard(namespaceName)) {
            if ((objectName != null) && !isWildcard(objectName)) {
                throw new CatalogBadRequestException("Object name cannot be set when namespace name is wildcard");
            }
            return Optional.of(new ObjectGroupTarget(Optional.empty(), Optional.empty()));
        }

        String normalizedNamespaceName = CatalogObjectNameValidation.VALIDATION_NAMESPACE.normalizeObjectName(namespaceName);
        boolean hasObjectName = (objectName != null) && !isWildcard(objectName);

        // The namespace is resolved by name inside the given catalog context, and the object is
        // looked up inside the namespace context.
        try {
            return namespaceService.execute(
                    catalogContext,
                    normalizedNamespaceName,
                    namespaceContext -> {
                        if (hasObjectName) {
                            String normalizedObjectName =
                                    CatalogObjectNameValidation.VALIDATION_OBJECT.normalizeObjectName(objectName);
                            IcebergObjectDetails objectDetails = tableService.details(namespaceContext, normalizedObjectName)
                                    .orElseThrow(() -> new IcebergObjectDoesNotExistException(
                                            normalizedNamespaceName,
                                            normalizedObjectName));
                            // An object target carries only the object id, and its namespace slot
                            // is left empty.
                            return Optional.of(new ObjectGroupTarget(
                                    Optional.empty(),
                                    Optional.of(objectDetails.objectId())));
                        }

                        return Optional.of(
                                new ObjectGroupTarget(Optional.of(namespaceContext.namespaceId()), Optional.empty()));
                    });
        } catch (IcebergNamespaceDoesNotExistException e) {
            // When an object was named, a missing namespace is reported as a missing object with
            // both names, so the error points at what was asked for. Otherwise the namespace error
            // is rethrown.
            if (hasObjectName) {
                throw new IcebergObjectDoesNotExistException(
                        normalizedNamespaceName,
                        CatalogObjectNameValidation.VALIDATION_OBJECT.normalizeObjectName(objectName));
            }
            throw e;
        }
    }

    /**
     * Returns false for null, so callers can pass names that may be null.
     */
    private static boolean isWildcard(String value) {
        return (value != null) && "*".equals(value.trim());
    }
}
