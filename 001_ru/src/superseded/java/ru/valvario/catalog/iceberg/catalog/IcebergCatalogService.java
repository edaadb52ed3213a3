/*
 * Keeps the Iceberg catalog definitions in an in-memory map from normalized catalog name to
 * details, loaded once from the store and kept in step with each create, update, rename, ownership
 * change and delete. Every mutation takes one shared lock, writes to the store first and only then
 * replaces the map entry, so a store call that throws or reports no match leaves the map as it
 * was. Name-based reads and the execute methods use the concurrent map without the lock, while
 * info and listInfo read the store directly. The execute methods build a fresh context per call,
 * and executeWithIo also opens a file-system session and IO factory that close when the action
 * returns.
 */
package ru.valvario.catalog.iceberg.catalog;

import com.google.inject.Inject;

import jakarta.annotation.PostConstruct;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.apache.iceberg.rest.responses.ConfigResponse;

import ru.valvario.catalog.core.filesystem.FileSystemService;
import ru.valvario.catalog.core.filesystem.FileSystemSession;
import ru.valvario.catalog.core.principal.AuthenticatedPrincipal;
import ru.valvario.catalog.core.security.authorization.Authorizer;
import ru.valvario.catalog.core.security.authorization.PrivilegeInternalService;
import ru.valvario.catalog.core.security.authorization.predicate.AuthorizerCatalogPredicate;
import ru.valvario.catalog.core.security.authorization.securable.FileSystemInternalSecurable;
import ru.valvario.catalog.iceberg.io.CatalogIcebergFileIOFactory;
import ru.valvario.catalog.iceberg.rest.IcebergOptions;
import ru.valvario.catalog.iceberg.table.IcebergTableMetadataCache;
import ru.valvario.catalog.spi.client.ResultPage;
import ru.valvario.catalog.spi.exception.CatalogBadRequestException;
import ru.valvario.catalog.spi.exception.iceberg.IcebergCatalogAlreadyExistsException;
import ru.valvario.catalog.spi.exception.iceberg.IcebergCatalogCheckException;
import ru.valvario.catalog.spi.exception.iceberg.IcebergCatalogDoesNotExistException;
import ru.valvario.catalog.spi.filesystem.CatalogFileSystem;
import ru.valvario.catalog.spi.model.IcebergCatalogCheckResponse;
import ru.valvario.catalog.spi.model.IcebergCatalogCreateRequest;
import ru.valvario.catalog.spi.model.IcebergCatalogInfo;
import ru.valvario.catalog.spi.model.IcebergCatalogListResponse;
import ru.valvario.catalog.spi.model.IcebergCatalogUpdateRequest;
import ru.valvario.catalog.store.IcebergCatalogStore;

import static java.lang.Boolean.FALSE;
import static java.lang.String.format;
import static java.util.Objects.requireNonNull;
import static ru.valvario.catalog.CatalogObjectNameValidation.VALIDATION_CATALOG;
import static ru.valvario.catalog.CatalogObjectNameValidation.VALIDATION_FILE_SYSTEM;
import static ru.valvario.catalog.CatalogUtils.mergeProperties;

public class IcebergCatalogService
{
    private final IcebergTableMetadataCache tableMetadataCache;
    private final FileSystemService fileSystemService;
    private final IcebergCatalogStore store;
    private final Authorizer authorizer;

    /**
     * Guards initialize so that it runs its load at most once, even if it is called again or from
     * several threads.
     */
    private final AtomicBoolean initialized = new AtomicBoolean();
    /**
     * Serializes mutations so that each store write and its matching map update happen as one step
     * relative to other mutations; readers do not take it.
     */
    private final Lock lock = new ReentrantLock();
    /**
     * Keyed by normalized catalog name; entries are replaced with new details objects on every
     * change rather than modified in place.
     */
    private final ConcurrentHashMap<String, IcebergCatalogDetails> catalogs = new ConcurrentHashMap<>();

    private final PrivilegeInternalService privilegeInternalService;

    @Inject
    public IcebergCatalogService(
            IcebergTableMetadataCache tableMetadataCache,
            FileSystemService fileSystemService,
            IcebergCatalogStore store,
            Authorizer authorizer,
            PrivilegeInternalService privilegeInternalService)
    {
        this.tableMetadataCache = requireNonNull(tableMetadataCache, "tableMetadataCache");
        this.fileSystemService = requireNonNull(fileSystemService, "fileSystemService");
        this.store = requireNonNull(store, "store");
        this.authorizer = requireNonNull(authorizer, "authorizer");
        this.privilegeInternalService = requireNonNull(privilegeInternalService, "privilegeInternalService");
    }

    @PostConstruct
    public void initialize()
    {
        // Only the first caller wins the compare-and-set; a later caller returns at once, possibly
        // before the first caller's load has finished.
        if (!initialized.compareAndSet(false, true)) {
            return;
        }

        // Loading under the lock keeps it from interleaving with a concurrent create, update or
        // delete.
        lock.lock();
        try {
            for (IcebergCatalogDetails info : store.listDetails()) {
                catalogs.put(info.catalogName(), info);
            }
        }
        finally {
            lock.unlock();
        }
    }

    public void create(AuthenticatedPrincipal principal, IcebergCatalogCreateRequest request)
    {
        // Names are normalized before any lookup or store call, so every map key and stored name
        // is in normalized form.
        String catalogName = VALIDATION_CATALOG.normalizeObjectName(request.getCatalogName());
        String fileSystemName = VALIDATION_FILE_SYSTEM.normalizeObjectName(request.getFileSystemName());
        FileSystemInternalSecurable fileSystemSecurable = fileSystemService.resolveSecurable(fileSystemName);
        UUID fileSystemId = fileSystemSecurable.fileSystem().id();

        // The requested location is checked against the resolved file system before authorization,
        // and the result, possibly empty, is stored as returned.
        Optional<String> fileSystemLocation = fileSystemService.checkCatalogLocation(fileSystemId, request.getFileSystemLocation());
        // A request without properties is stored with an empty map rather than null.
        Map<String, String> properties = request.getProperties() != null ? request.getProperties() : Map.of();

        // Authorization happens before the lock is taken, so name, file-system and location errors
        // are reported before access errors.
        authorizer.authorizeCatalogCreate(principal);
        lock.lock();
        try {
            // An empty result is treated as a name clash and turned into an already-exists error
            // with the map untouched.
            Optional<UUID> id = store.createIfNotExists(catalogName, request.getDescription(), principal.id(), fileSystemId, fileSystemName, fileSystemLocation, properties);
            if (id.isEmpty()) {
                throw new IcebergCatalogAlreadyExistsException(catalogName);
            }

            // The creating principal is recorded as the owner of the new catalog.
            IcebergCatalogDetails info = new IcebergCatalogDetails(id.get(), catalogName, Optional.of(principal.id()), request.getDescription(), fileSystemId, fileSystemLocation, properties);
            catalogs.put(catalogName, info);
        }
        finally {
            lock.unlock();
        }
    }

    public void update(AuthenticatedPrincipal principal, String catalogName, IcebergCatalogUpdateRequest request)
    {
        catalogName = VALIDATION_CATALOG.normalizeObjectName(catalogName);

        // Each field is null when the caller did not supply it; a request with all five null is
        // rejected before the catalog is even looked up.
        if ((request.getCatalogName() == null)
                && (request.getDescription() == null)
                && (request.getFileSystemLocation() == null)
                && (request.getUpdatedProperties() == null)
                && (request.getRemovedProperties() == null)) {
            throw new CatalogBadRequestException("Nothing to update");
        }

        lock.lock();
        try {
            IcebergCatalogDetails details = catalogs.get(catalogName);
            if (details == null) {
                throw new IcebergCatalogDoesNotExistException(catalogName);
            }

            authorizer.authorizeCatalogAlter(principal, details.toSecurable());

            // A new name is normalized the same way as the path name; without one the catalog
            // keeps its current name.
            String newCatalogName = request.getCatalogName() != null ? VALIDATION_CATALOG.normalizeObjectName(request.getCatalogName().getValue()) : catalogName;
            String newDescription = request.getDescription() != null ? request.getDescription().getValue() : details.description();
            // The location stays as it is unless supplied, and a new one is checked against the
            // catalog's existing file system, which update cannot change.
            Optional<String> newFileSystemLocation = details.fileSystemLocation();
            if (request.getFileSystemLocation() != null) {
                newFileSystemLocation = fileSystemService.checkCatalogLocation(details.fileSystemId(), request.getFileSystemLocation().getValue());
            }
            // New properties are derived from the current ones plus the optional updated and
            // removed sets.
            Map<String, String> newProperties = mergeProperties(details.properties(), request.getUpdatedProperties(), request.getRemovedProperties());

            // False means the row with this id is gone from the store, reported as does-not-exist.
            boolean updated = store.updateIfExists(details.catalogId(), newCatalogName, newDescription, newFileSystemLocation, newProperties);
            if (!updated) {
                throw new IcebergCatalogDoesNotExistException(catalogName);
            }

            IcebergCatalogDetails newDetails = new IcebergCatalogDetails(details.catalogId(), newCatalogName, details.ownerId(), newDescription, details.fileSystemId(), newFileSystemLocation, newProperties);
            // The new key is written before the old one is removed, so lock-free readers find the
            // catalog under at least one name; renaming "a" to "b" puts "b" then removes "a",
            // while an unchanged name just replaces the entry.
            catalogs.put(newCatalogName, newDetails);

            if (!newCatalogName.equals(catalogName)) {
                catalogs.remove(catalogName);
            }
        }
        finally {
            lock.unlock();
        }
    }

    public void delete(AuthenticatedPrincipal principal, String catalogName)
    {
        catalogName = VALIDATION_CATALOG.normalizeObjectName(catalogName);

        lock.lock();
        try {
            // The existence check comes before authorization, so an unknown name gives
            // does-not-exist whatever the principal's rights.
            IcebergCatalogDetails details = catalogs.get(catalogName);
            if (details == null) {
                throw new IcebergCatalogDoesNotExistException(catalogName);
            }

            authorizer.authorizeCatalogDrop(principal, details.toSecurable());

            // The store delete matches on both the id and the name held in the map.
            boolean deleted = store.deleteIfExists(details.catalogId(), details.catalogName());

            if (!deleted) {
                throw new IcebergCatalogDoesNotExistException(catalogName);
            }

            // After the store delete the map entry, this catalog's cached table metadata and the
            // privilege state held by the privilege service are all cleared.
            catalogs.remove(details.catalogName());
            tableMetadataCache.invalidateCatalog(details.catalogId());
            privilegeInternalService.clearPrivileges();
        }
        finally {
            lock.unlock();
        }
    }

    public IcebergCatalogDetails getDetails(AuthenticatedPrincipal principal, String catalogName)
    {
        catalogName = VALIDATION_CATALOG.normalizeObjectName(catalogName);

        // A lock-free read of the map; the catalog must exist before describe rights are checked.
        IcebergCatalogDetails details = catalogs.get(catalogName);
        if (details == null) {
            throw new IcebergCatalogDoesNotExistException(catalogName);
        }

        authorizer.authorizeCatalogDescribe(principal, details.toSecurable());
        return details;
    }

    public IcebergCatalogInfo info(AuthenticatedPrincipal principal, String catalogName)
    {
        catalogName = VALIDATION_CATALOG.normalizeObjectName(catalogName);

        // Reads the store rather than the map, so the result reflects persisted state, including
        // anything the map does not hold.
        Optional<IcebergCatalogInfoEx> info = store.getInfo(catalogName);
        if (info.isEmpty()) {
            throw new IcebergCatalogDoesNotExistException(catalogName);
        }

        authorizer.authorizeCatalogDescribe(principal, info.get().toSecurable());

        return info.get().info();
    }

    public IcebergCatalogListResponse listInfo(AuthenticatedPrincipal principal, ResultPage page)
    {
        AuthorizerCatalogPredicate authorizerPredicate = authorizer.authorizeCatalogList(principal);

        // The predicate is obtained once and applied to each stored row, so the page holds only
        // catalogs the principal may list.
        return store.listInfo(page, details -> authorizerPredicate.test(details.toSecurable()));
    }

    public IcebergCatalogCheckResponse check(AuthenticatedPrincipal principal, String catalogName)
    {
        String normalizedCatalogName = VALIDATION_CATALOG.normalizeObjectName(catalogName);

        // The check runs inside an open file-system session, and check rights are tested only
        // after the catalog is found.
        return executeWithIo(principal, normalizedCatalogName, (catalogContext, ioFactory) -> {
            authorizer.authorizeCatalogCheck(principal, catalogContext.toSecurable());

            Optional<String> defaultLocation = catalogContext.defaultLocationProvider().defaultLocation();
            if (defaultLocation.isPresent()) {
                try {
                    CatalogFileSystem fileSystem = ioFactory.createFileIO(principal, IcebergOptions.DEFAULT).fileSystem();
                    Optional<Boolean> exists = fileSystem.directoryExists(defaultLocation.get());
                    // Only an explicit false fails the check; an empty result, meaning existence
                    // could not be determined, passes, as does true.
                    if (exists.isPresent() && !exists.get()) {
                        throw new IcebergCatalogCheckException(normalizedCatalogName, format("Default location \"%s\" doesn't exist or is not a directory", defaultLocation.get()));
                    }
                }
                catch (IcebergCatalogCheckException e) {
                    // A check failure raised above is rethrown as is, so its message is not
                    // wrapped a second time.
                    throw e;
                }
                catch (Exception e) {
                    // Any other failure, such as one from creating the file IO, becomes a check
                    // failure carrying the exception's text.
                    throw new IcebergCatalogCheckException(normalizedCatalogName, e.toString());
                }
            }

            return new IcebergCatalogCheckResponse(true);
        });
    }

    public boolean grantOwnership(AuthenticatedPrincipal principal, String catalogName, AuthenticatedPrincipal newOwnerPrincipal)
    {
        catalogName = VALIDATION_CATALOG.normalizeObjectName(catalogName);

        lock.lock();
        try {
            IcebergCatalogDetails details = catalogs.get(catalogName);
            if (details == null) {
                throw new IcebergCatalogDoesNotExistException(catalogName);
            }

            authorizer.authorizeGrantOwnership(principal, details.toSecurable());

            // Granting to the current owner returns false without touching the store.
            if (details.ownerId().equals(Optional.of(newOwnerPrincipal.id()))) {
                // owner has not changed
                return false;
            }

            boolean updated = store.updateOwnerIfExists(details.catalogId(), newOwnerPrincipal.id());
            if (!updated) {
                throw new IcebergCatalogDoesNotExistException(catalogName);
            }

            // Only the owner changes; the name, and so the map key, stays the same.
            IcebergCatalogDetails newDetails = new IcebergCatalogDetails(details.catalogId(), details.catalogName(), Optional.of(newOwnerPrincipal.id()), details.description(), details.fileSystemId(), details.fileSystemLocation(), details.properties());
            catalogs.put(details.catalogName(), newDetails);

            return true;
        }
        finally {
            lock.unlock();
        }
    }

    public ConfigResponse getRestConfig(AuthenticatedPrincipal principal, String catalogName)
    {
        // Going through getDetails applies name normalization and the describe authorization
        // check.
        IcebergCatalogDetails details = getDetails(principal, catalogName);

        // Catalog properties become client defaults, which the overrides below take precedence
        // over.
        Map<String, String> defaults = new HashMap<>();
        if (details.properties() != null) {
            defaults.putAll(details.properties());
        }

        // Overrides turn off metrics reporting, set the prefix to the catalog name, advertise view
        // endpoints and, only when a location is stored, set it; a catalog "sales" with no
        // location gets prefix "sales" and no location entry.
        Map<String, String> overrides = new HashMap<>();
        overrides.put("rest-metrics-reporting-enabled", FALSE.toString());
        overrides.put("prefix", details.catalogName());
        if (details.fileSystemLocation().isPresent()) {
            overrides.put("location", details.fileSystemLocation().get());
        }
        overrides.put("view-endpoints-supported", "true");

        return ConfigResponse.builder()
                .withDefaults(defaults)
                .withOverrides(overrides)
                .build();
    }

    /**
     * Looks the catalog up by name only and does no authorization; the action is responsible for
     * its own checks.
     */
    public <T> T execute(AuthenticatedPrincipal principal, String catalogName, Function<IcebergCatalogContext, T> action)
    {
        catalogName = VALIDATION_CATALOG.normalizeObjectName(catalogName);

        IcebergCatalogDetails details = catalogs.get(catalogName);
        if (details == null) {
            throw new IcebergCatalogDoesNotExistException(catalogName);
        }

        return execute(principal, details, action);
    }

    public <T> T execute(AuthenticatedPrincipal principal, UUID catalogId, String catalogName, Function<IcebergCatalogContext, T> action)
    {
        catalogName = VALIDATION_CATALOG.normalizeObjectName(catalogName);

        IcebergCatalogDetails details = catalogs.get(catalogName);
        // Requiring the id to match means a caller holding the id of a catalog whose name now
        // belongs to a different catalog gets does-not-exist instead of acting on the wrong one.
        if ((details != null) && (catalogId.equals(details.catalogId()))) {
            return execute(principal, details, action);
        }

        throw new IcebergCatalogDoesNotExistException(catalogName);
    }

    public <T> T executeWithIo(AuthenticatedPrincipal principal, String catalogName, BiFunction<IcebergCatalogContext, CatalogIcebergFileIOFactory, T> action)
    {
        catalogName = VALIDATION_CATALOG.normalizeObjectName(catalogName);

        // Fails before any file-system session is opened when the name is unknown.
        IcebergCatalogDetails details = catalogs.get(catalogName);
        if (details == null) {
            throw new IcebergCatalogDoesNotExistException(catalogName);
        }

        return executeWithIo(principal, details, action);
    }

    public <T> T executeWithIo(AuthenticatedPrincipal principal, IcebergCatalogDetails details, BiFunction<IcebergCatalogContext, CatalogIcebergFileIOFactory, T> action)
    {
        return execute(
                principal,
                details,
                catalogContext -> {
                    // Try-with-resources closes the IO factory, then the session, even when the
                    // action throws, so neither may be kept past the action's return.
                    try (FileSystemSession fileSystemContext = fileSystemService.createCatalogSession(details.fileSystemId()); CatalogIcebergFileIOFactory ioFactory = new CatalogIcebergFileIOFactory(fileSystemContext.resource())) {
                        return action.apply(catalogContext, ioFactory);
                    }
                }
        );
    }

    private <T> T execute(AuthenticatedPrincipal principal, IcebergCatalogDetails details, Function<IcebergCatalogContext, T> action)
    {
        // The context is a per-call snapshot of the details passed in; the maintenance flag is
        // true whenever the properties contain that key, whatever its value.
        IcebergCatalogContext catalogContext = new IcebergCatalogContext(
                principal,
                details.catalogId(),
                details.catalogName(),
                details.ownerId(),
                new IcebergCatalogDefaultLocationProvider(details.catalogName(), details.fileSystemLocation()),
                details.properties().containsKey("valvario-maintenance-principal")
        );

        // The action's result, or any exception it throws, is passed straight back to the caller.
        return action.apply(catalogContext);
    }
}
