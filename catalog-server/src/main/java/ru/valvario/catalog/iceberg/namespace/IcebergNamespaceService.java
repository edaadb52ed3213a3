/*
 * Keeps an in-memory map of Iceberg namespaces, filled once from the store at startup, and serves
 * REST and internal namespace operations against it. Each public operation resolves the catalog
 * through the catalog service's execute, normalizes the namespace name and calls the authorizer
 * before acting, except the execute helpers, which only look the namespace up. Create, property
 * update, delete and ownership transfer share one lock, write the store first and change the map
 * only after the store confirms. Reads such as get and contextForExecute use the map without the
 * lock, while info and list read the store directly. Several operations report a missing catalog
 * as a missing namespace.
 */
package ru.valvario.catalog.iceberg.namespace;

import com.google.inject.Inject;

import jakarta.annotation.PostConstruct;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;

import org.apache.iceberg.catalog.Namespace;
import org.apache.iceberg.rest.responses.GetNamespaceResponse;
import org.apache.iceberg.rest.responses.ListNamespacesResponse;

import ru.valvario.catalog.core.principal.AuthenticatedPrincipal;
import ru.valvario.catalog.core.security.authorization.Authorizer;
import ru.valvario.catalog.core.security.authorization.PrivilegeInternalService;
import ru.valvario.catalog.core.security.authorization.predicate.AuthorizerNamespacePredicate;
import ru.valvario.catalog.iceberg.catalog.IcebergCatalogContext;
import ru.valvario.catalog.iceberg.catalog.IcebergCatalogService;
import ru.valvario.catalog.iceberg.io.CatalogIcebergFileIOFactory;
import ru.valvario.catalog.iceberg.table.IcebergTableMetadataCache;
import ru.valvario.catalog.spi.client.ResultPage;
import ru.valvario.catalog.spi.exception.CatalogPropertyConflictException;
import ru.valvario.catalog.spi.exception.iceberg.IcebergCatalogDoesNotExistException;
import ru.valvario.catalog.spi.exception.iceberg.IcebergNamespaceAlreadyExistsException;
import ru.valvario.catalog.spi.exception.iceberg.IcebergNamespaceDoesNotExistException;
import ru.valvario.catalog.spi.model.IcebergNamespaceInfo;
import ru.valvario.catalog.spi.model.IcebergNamespaceListResponse;
import ru.valvario.catalog.store.IcebergNamespaceStore;

import static java.util.Objects.requireNonNull;
import static ru.valvario.catalog.CatalogObjectNameValidation.VALIDATION_NAMESPACE;

public class IcebergNamespaceService {

    private final IcebergCatalogService icebergCatalogService;
    private final IcebergTableMetadataCache tableMetadataCache;

    private final IcebergNamespaceStore store;
    private final Authorizer authorizer;

    /**
     * Guards initialize so the store is read into the map at most once, even if it is called again
     * after the container's PostConstruct call.
     */
    private final AtomicBoolean initialized = new AtomicBoolean();
    /**
     * Serializes create, property update, delete, grant ownership and the initial load, so their
     * check-then-write sequences cannot interleave; read paths do not take it.
     */
    private final Lock lock = new ReentrantLock();
    /**
     * Cache of namespace details keyed by catalog id and normalized name; a concurrent map, so
     * unlocked readers see whole entries while writers under the lock replace them.
     */
    private final ConcurrentHashMap<NamespaceKey, IcebergNamespaceDetails> namespaces = new ConcurrentHashMap<>();

    private final PrivilegeInternalService privilegeInternalService;

    @Inject
    public IcebergNamespaceService(IcebergCatalogService icebergCatalogService,
                                   IcebergTableMetadataCache tableMetadataCache,
                                   IcebergNamespaceStore store,
                                   Authorizer authorizer,
                                   PrivilegeInternalService privilegeInternalService) {
        this.icebergCatalogService = requireNonNull(icebergCatalogService, "icebergCatalogService");
        this.tableMetadataCache = requireNonNull(tableMetadataCache, "tableMetadataCache");
        this.store = requireNonNull(store, "store");
        this.authorizer = requireNonNull(authorizer, "authorizer");
        this.privilegeInternalService = requireNonNull(privilegeInternalService, "privilegeInternalService");
    }

    @PostConstruct
    public void initialize() {
        // compareAndSet lets only the first caller through; later calls return at once without
        // reloading.
        if (!initialized.compareAndSet(false, true)) {
            return;
        }

        lock.lock();
        try {
            // Each stored namespace is keyed by the catalog id and name the store returns; a later
            // duplicate key replaces the earlier entry.
            for (var info : store.listDetails()) {
                namespaces.put(new NamespaceKey(info.catalogId(), info.namespaceName()), info);
            }
        } finally {
            lock.unlock();
        }
    }

    public IcebergNamespaceDetails restCreate(AuthenticatedPrincipal principal,
                                              String catalogName,
                                              String namespaceName,
                                              Map<String, String> properties) {
        // Normalized before the catalog lookup, so the cache key, the store row and any error
        // message all use the same form.
        final String normalizedNamespaceName = VALIDATION_NAMESPACE.normalizeObjectName(namespaceName);
        // Unlike the other mutators, a missing catalog is not translated here and reaches the
        // caller unchanged.
        return icebergCatalogService.execute(principal, catalogName, catalogContext -> {
            lock.lock();
            try {
                // Authorization runs inside the lock and before the existence checks, so it is
                // decided before the caller learns whether the name is taken.
                authorizer.authorizeNamespaceCreate(principal, catalogContext.toSecurable());
                Map<String, String> normalizedProperties = normalizeProperties(catalogContext, normalizedNamespaceName, properties);
                var key = new NamespaceKey(catalogContext.catalogId(), normalizedNamespaceName);
                // Fast rejection from the cache; the store call below still guards against a row
                // the cache does not hold.
                if (namespaces.containsKey(key)) {
                    throw new IcebergNamespaceAlreadyExistsException(normalizedNamespaceName);
                }
                // An empty result means the store already had this namespace; the map is updated
                // only after a non-empty id comes back, so a failed insert leaves the cache
                // unchanged.
                Optional<UUID> namespaceId = store.restCreateIfNotExists(normalizedNamespaceName, catalogContext.catalogId(),
                        catalogContext.catalogName(), principal.id(), normalizedProperties);
                if (namespaceId.isEmpty()) {
                    throw new IcebergNamespaceAlreadyExistsException(normalizedNamespaceName);
                }
                // The creator becomes the owner, and the cached properties include the location
                // filled in by normalizeProperties.
                var details = new IcebergNamespaceDetails(namespaceId.get(), normalizedNamespaceName, catalogContext.catalogId(),
                        Optional.of(principal.id()), normalizedProperties);
                namespaces.put(key, details);
                return details;
            } finally {
                lock.unlock();
            }
        });
    }

    public IcebergNamespacePropertiesUpdateResult restUpdateProperties(AuthenticatedPrincipal currentPrincipal,
                                                                       String catalogName,
                                                                       String namespaceName,
                                                                       Map<String, String> updates,
                                                                       Collection<String> removals) {
        final String normalizedNamespaceName = VALIDATION_NAMESPACE.normalizeObjectName(namespaceName);

        // Checked before any catalog lookup or locking: a key named both in updates and removals,
        // e.g. updates {a=1} with removals [a], raises a conflict for a.
        if (removals != null) {
            for (var removal : removals) {
                if (updates != null && updates.containsKey(removal)) {
                    throw new CatalogPropertyConflictException(removal);
                }
            }
        }
        try {
            return icebergCatalogService.execute(currentPrincipal, catalogName, catalogContext -> {
                // The lock is taken inside the catalog callback, after the catalog is resolved,
                // and covers the read, merge, store write and cache update.
                lock.lock();
                try {
                    var key = new NamespaceKey(catalogContext.catalogId(), normalizedNamespaceName);
                    var details = namespaces.get(key);
                    if (details == null) {
                        throw namespaceNotExists(normalizedNamespaceName);
                    }
                    authorizer.authorizeNamespaceAlter(currentPrincipal, details.toSecurable(catalogContext));

                    // Merge order is existing, then updates, then removals. Example: existing
                    // {location=L, a=1}, updates {b=2}, removals [a, c] gives {location=L, b=2};
                    // removed is {a} because c was absent.
                    var removed = new HashSet<String>();
                    Map<String, String> newProperties = new HashMap<>();
                    if (details.properties() != null) {
                        newProperties.putAll(details.properties());
                    }
                    if (updates != null) {
                        newProperties.putAll(updates);
                    }
                    if (removals != null) {
                        for (var removal : removals) {
                            if (newProperties.remove(removal) != null) {
                                removed.add(removal);
                            }
                        }
                    }
                    // If the removals dropped location, this puts back the catalog's default
                    // location, so the stored map keeps that key.
                    newProperties = normalizeProperties(catalogContext, normalizedNamespaceName, newProperties);
                    // False means the row is gone from the store; the cache keeps its old entry
                    // and the caller sees a missing namespace.
                    boolean updated = store.restUpdateProperties(details.namespaceId(), newProperties);
                    if (!updated) {
                        throw namespaceNotExists(normalizedNamespaceName);
                    }
                    var newDetails = new IcebergNamespaceDetails(details.namespaceId(), details.namespaceName(), details.catalogId(),
                            details.ownerId(), newProperties);
                    namespaces.put(key, newDetails);
                    // Every update key is reported as updated even when its value did not change,
                    // while only removals that matched an existing key are reported as removed.
                    return new IcebergNamespacePropertiesUpdateResult(updates != null ? new HashSet<>(updates.keySet()) : Set.of(), removed);
                } finally {
                    lock.unlock();
                }
            });
        } catch (IcebergCatalogDoesNotExistException e) {
            // namespaceNotExists normalizes the raw name, so this message matches the one from the
            // branches inside the callback.
            throw namespaceNotExists(namespaceName);
        }
    }

    public void restDelete(AuthenticatedPrincipal principal,
                           String catalogName,
                           String namespaceName) {
        final String normalizedNamespaceName = VALIDATION_NAMESPACE.normalizeObjectName(namespaceName);
        try {
            icebergCatalogService.execute(principal, catalogName, catalogContext -> {
                lock.lock();
                try {
                    var key = new NamespaceKey(catalogContext.catalogId(), normalizedNamespaceName);
                    var details = namespaces.get(key);
                    if (details == null) {
                        throw namespaceNotExists(normalizedNamespaceName);
                    }
                    // Existence and owner come from the cached details, so the authorizer sees the
                    // namespace's current owner.
                    authorizer.authorizeNamespaceDrop(principal, details.toSecurable(catalogContext));

                    // When the store reports nothing deleted, the cache entry is left in place and
                    // the caller sees a missing namespace.
                    boolean deleted = store.restDeleteIfExists(details.namespaceId(), normalizedNamespaceName, catalogContext.catalogName());
                    if (!deleted) {
                        throw namespaceNotExists(normalizedNamespaceName);
                    }

                    // Cache removal, table metadata invalidation and privilege clearing run only
                    // after the store delete succeeds, still under the lock, so no other mutation
                    // sees a half-removed namespace.
                    namespaces.remove(key);
                    tableMetadataCache.invalidateNamespace(details.namespaceId());

                    privilegeInternalService.clearPrivileges();
                    // execute needs a value, so this void operation returns null.
                    return null;
                } finally {
                    lock.unlock();
                }
            });
        } catch (IcebergCatalogDoesNotExistException e) {
            throw namespaceNotExists(namespaceName);
        }
    }


    public GetNamespaceResponse restLoadMetadata(AuthenticatedPrincipal principal,
                                                 String catalogName,
                                                 String namespaceName) {
        // Goes through get, so authorization and the missing-catalog translation are the same as
        // for describe.
        var details = get(principal, catalogName, namespaceName);
        return GetNamespaceResponse.builder()
                .withNamespace(Namespace.of(details.namespaceName()))
                .setProperties(details.properties())
                .build();
    }

    public void restExists(AuthenticatedPrincipal principal,
                           String catalogName,
                           String namespaceName) {
        // Existence is signalled only by not throwing; the loaded response is discarded.
        restLoadMetadata(principal, catalogName, namespaceName);
    }

    public ListNamespacesResponse restList(AuthenticatedPrincipal principal,
                                           String catalogName,
                                           Optional<String> parentNamespace,
                                           ResultPage page) {
        return icebergCatalogService.execute(principal, catalogName, catalogContext -> {
            // With a parent given, the parent must exist and pass the describe check, and the
            // result is then an empty list.
            if (parentNamespace.isPresent()) {
                restExists(principal, catalogName, parentNamespace.get());
                return ListNamespacesResponse.builder().build();
            }

            // The predicate is passed to the store, which applies it per entry while producing the
            // page and its token.
            AuthorizerNamespacePredicate authorizerPredicate = authorizer.authorizeNamespaceList(principal);
            var result = store.restList(catalogContext.catalogId(), page, entry -> authorizerPredicate.test(entry.toSecurable(catalogContext)));
            var builder = ListNamespacesResponse.builder();
            for (var namespace : result.namespaces()) {
                builder.add(Namespace.of(namespace.name()));
            }
            // No next-page token is set when the store returns none, which marks the last page.
            if (result.token() != null) {
                builder.nextPageToken(result.token());
            }
            return builder.build();
        });
    }

    public IcebergNamespaceInfo info(AuthenticatedPrincipal principal,
                                     String catalogName,
                                     String namespaceName) {
        try {
            final String normalizedNamespaceName = VALIDATION_NAMESPACE.normalizeObjectName(namespaceName);
            return icebergCatalogService.execute(principal, catalogName, catalogContext -> {
                // Reads the store rather than the cache to get the extended info record; existence
                // is checked before authorization here.
                Optional<IcebergNamespaceInfoEx> info = store.info(catalogContext.catalogId(), normalizedNamespaceName);
                if (info.isEmpty()) {
                    throw namespaceNotExists(normalizedNamespaceName);
                }
                authorizer.authorizeNamespaceDescribe(principal, info.get().toSecurable());
                return info.get().info();
            });
        } catch (IcebergCatalogDoesNotExistException e) {
            throw namespaceNotExists(namespaceName);
        }
    }

    public IcebergNamespaceDetails get(AuthenticatedPrincipal principal,
                                       String catalogName,
                                       String namespaceName) {
        try {
            // Only IcebergCatalogDoesNotExistException is caught; anything thrown by normalization
            // or authorization propagates unchanged.
            final String normalizedNamespaceName = VALIDATION_NAMESPACE.normalizeObjectName(namespaceName);
            return icebergCatalogService.execute(principal, catalogName, catalogContext -> {
                var key = new NamespaceKey(catalogContext.catalogId(), normalizedNamespaceName);
                // Served from the cache without the lock; a concurrent writer may replace the
                // entry, but the value read is a whole details record.
                var details = namespaces.get(key);
                if (details == null) {
                    throw namespaceNotExists(normalizedNamespaceName);
                }
                authorizer.authorizeNamespaceDescribe(principal, details.toSecurable(catalogContext));
                return details;
            });
        } catch (IcebergCatalogDoesNotExistException e) {
            throw namespaceNotExists(namespaceName);
        }
    }

    public IcebergNamespaceListResponse list(AuthenticatedPrincipal principal,
                                             Optional<String> catalogName,
                                             ResultPage page) {
        // Not scoped to a resolved catalog: an empty catalogName is passed to the store as empty,
        // and a present one is normalized with the namespace rules first.
        AuthorizerNamespacePredicate authorizerPredicate = authorizer.authorizeNamespaceList(principal);
        Predicate<IcebergNamespaceInfoEx> predicate = info -> authorizerPredicate.test(info.toSecurable());
        return store.list(catalogName.map(VALIDATION_NAMESPACE::normalizeObjectName), page, predicate);
    }

    /**
     * Like create, update and delete, this runs under the lock. It returns true only when the
     * store row was updated.
     */
    public boolean grantOwnership(AuthenticatedPrincipal principal,
                                  String catalogName,
                                  String namespaceName,
                                  AuthenticatedPrincipal newOwnerPrincipal) {
        final String normalizedNamespaceName = VALIDATION_NAMESPACE.normalizeObjectName(namespaceName);
        try {
            return icebergCatalogService.execute(principal, catalogName, catalogContext -> {
                lock.lock();
                try {
                    var key = new NamespaceKey(catalogContext.catalogId(), normalizedNamespaceName);
                    var details = namespaces.get(key);
                    if (details == null) {
                        throw namespaceNotExists(normalizedNamespaceName);
                    }
                    authorizer.authorizeGrantOwnership(principal, details.toSecurable(catalogContext));
                    // Granting to the current owner changes nothing and returns false without
                    // touching the store.
                    if (details.ownerId().equals(Optional.of(newOwnerPrincipal.id()))) {
                        return false;
                    }
                    // False from the store means the row is gone; the cache keeps the old owner.
                    boolean updated = store.updateOwnerIfExists(details.namespaceId(), newOwnerPrincipal.id());
                    if (!updated) {
                        throw namespaceNotExists(namespaceName);
                    }
                    var newDetails = new IcebergNamespaceDetails(details.namespaceId(), details.namespaceName(), details.catalogId(),
                            Optional.of(newOwnerPrincipal.id()), details.properties());
                    namespaces.put(key, newDetails);
                    return true;
                } finally {
                    lock.unlock();
                }
            });
        } catch (IcebergCatalogDoesNotExistException e) {
            throw namespaceNotExists(namespaceName);
        }
    }

    public <T> T execute(AuthenticatedPrincipal principal,
                         String catalogName,
                         String namespaceName,
                         Function<IcebergNamespaceContext, T> action) {
        // Resolves the catalog by name, then defers to the context overload below.
        return icebergCatalogService.execute(principal, catalogName,
                icebergCatalogContext -> execute(icebergCatalogContext, namespaceName, action));
    }

    public <T> T execute(IcebergCatalogContext catalogContext,
                         String namespaceName,
                         Function<IcebergNamespaceContext, T> action) {
        // The action runs outside the lock; a missing namespace throws before the action is
        // invoked.
        var namespaceContext = contextForExecute(catalogContext, namespaceName);
        return action.apply(namespaceContext);
    }

    public <T> T executeWithIo(AuthenticatedPrincipal principal,
                               String catalogName,
                               String namespaceName,
                               BiFunction<IcebergNamespaceContext, CatalogIcebergFileIOFactory, T> action) {
        // Same path as execute, except that the catalog service also supplies a file IO factory,
        // which is passed through to the action.
        return icebergCatalogService.executeWithIo(principal, catalogName,
                (catalogContext, ioFactory) -> executeWithIo(catalogContext, ioFactory, namespaceName, action));
    }

    public <T> T executeWithIo(IcebergCatalogContext catalogContext,
                               CatalogIcebergFileIOFactory ioFactory,
                               String namespaceName,
                               BiFunction<IcebergNamespaceContext, CatalogIcebergFileIOFactory, T> action) {
        var namespaceContext = contextForExecute(catalogContext, namespaceName);
        return action.apply(namespaceContext, ioFactory);
    }

    private IcebergNamespaceContext contextForExecute(IcebergCatalogContext catalogContext, String namespaceName) {
        // Normalized the same way as in the public operations, so the key matches what create
        // stored.
        final String normalizedNamespaceName = VALIDATION_NAMESPACE.normalizeObjectName(namespaceName);
        var key = new NamespaceKey(catalogContext.catalogId(), normalizedNamespaceName);
        IcebergNamespaceDetails details = namespaces.get(key);
        if (details == null) {
            throw namespaceNotExists(normalizedNamespaceName);
        }

        // The context carries only the id, name and owner; properties are not passed on.
        return new IcebergNamespaceContext(catalogContext, details.namespaceId(), details.namespaceName(), details.ownerId());
    }

    private static Map<String, String> normalizeProperties(IcebergCatalogContext icebergCatalogContext,
                                                           String namespaceName,
                                                           Map<String, String> properties) {
        // A null map is treated as empty, so it too receives a default location.
        if (properties == null) {
            properties = Map.of();
        }
        // Map.of() is immutable, so the map is copied before location is added; when location is
        // already present the given map is returned as the same instance, uncopied.
        if (!properties.containsKey("location")) {
            properties = new HashMap<>(properties);
            properties.put("location", icebergCatalogContext.defaultLocationProvider().defaultRestNamespaceLocation(namespaceName));
        }
        return properties;
    }

    private static IcebergNamespaceDoesNotExistException namespaceNotExists(String namespaceName) {
        // Normalizes again, so callers may pass either the raw or the already-normalized name and
        // the message shows the same form.
        return new IcebergNamespaceDoesNotExistException(VALIDATION_NAMESPACE.normalizeObjectName(namespaceName));
    }

    /**
     * Cache key: the same namespace name in two catalogs gives two distinct keys.
     */
    private record NamespaceKey(UUID catalogId, String namespaceName) {

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            NamespaceKey that = (NamespaceKey) o;
            // Both components must be non-null, since equals and hashCode dereference them.
            return namespaceName.equals(that.namespaceName) && catalogId.equals(that.catalogId);
        }

        @Override
        public int hashCode() {
            // Combines the two hashes as 31 * catalogId.hashCode() + namespaceName.hashCode(); for
            // example, hashes 2 and 5 give 67.
            int result = catalogId.hashCode();
            result = 31 * result + namespaceName.hashCode();
            return result;
        }
    }
}
