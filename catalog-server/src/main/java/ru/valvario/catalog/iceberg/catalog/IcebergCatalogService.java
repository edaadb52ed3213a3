/*
 * Manages Iceberg catalogs through an in-memory map from normalized catalog name to details,
 * filled from the store on the first initialize call. create, update, delete and grantOwnership
 * each run under one lock: they authorize, write the store, then update the map, and all but
 * grantOwnership emit an event. getDetails and the execute variants read the map without the lock,
 * while info and listInfo query the store. The execute variants build a per-call catalog context.
 * executeWithIo wraps the action in a file system session and IO factory that are closed
 * afterwards, and openIoSession hands both to the caller in a closable record.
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

import ru.valvario.catalog.core.eventlistener.CatalogEventListenerManager;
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
import ru.valvario.catalog.spi.eventlistener.IcebergCatalogEvent;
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
import static java.time.Instant.now;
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
     * Flips once, so only the first initialize call reads the store into the cache; later calls
     * return at once.
     */
    private final AtomicBoolean initialized = new AtomicBoolean();
    /**
     * Held by every method that writes the store and then the cache, so two writers cannot
     * interleave and leave the map out of step with the store.
     */
    private final Lock lock = new ReentrantLock();
    /**
     * Keyed by normalized catalog name; lock-free readers rely on the concurrent map while writers
     * change it under the lock.
     */
    private final ConcurrentHashMap<String, IcebergCatalogDetails> catalogs = new ConcurrentHashMap<>();

    private final PrivilegeInternalService privilegeInternalService;
    private final CatalogEventListenerManager eventListenerManager;

    @Inject
    public IcebergCatalogService(
        IcebergTableMetadataCache tableMetadataCache,
        FileSystemService fileSystemService,
        IcebergCatalogStore store,
        Authorizer authorizer,
        PrivilegeInternalService privilegeInternalService,
        CatalogEventListenerManager eventListenerManager
    )
    {
        this.tableMetadataCache = requireNonNull(tableMetadataCache, "tableMetadataCache");
        this.fileSystemService = requireNonNull(fileSystemService, "fileSystemService");
        this.store = requireNonNull(store, "store");
        this.authorizer = requireNonNull(authorizer, "authorizer");
        this.privilegeInternalService = requireNonNull(privilegeInternalService, "privilegeInternalService");
        this.eventListenerManager = requireNonNull(eventListenerManager, "eventListenerManager");
    }

    @PostConstruct
    public void initialize()
    {
        if (!initialized.compareAndSet(false, true))
        {
            // already initialized
            return;
        }

        // Populate catalogs from store
        lock.lock();
        try
        {
            // Entries are keyed by catalogName, so if two listed catalogs shared a name the later
            // one would replace the earlier.
            for (IcebergCatalogDetails info : store.listDetails())
            {
                catalogs.put(info.catalogName(), info);
            }
        }
        finally
        {
            lock.unlock();
        }
    }

    public void create(AuthenticatedPrincipal principal, IcebergCatalogCreateRequest request)
    {
        // Both names are normalized first, so the store, the cache key and later lookups all use
        // the same form.
        String catalogName = VALIDATION_CATALOG.normalizeObjectName(request.getCatalogName());
        String fileSystemName = VALIDATION_FILE_SYSTEM.normalizeObjectName(request.getFileSystemName());

        FileSystemInternalSecurable fileSystemSecurable = fileSystemService.resolveSecurable(fileSystemName);
        UUID fileSystemId = fileSystemSecurable.fileSystem().id();
        // The requested location is checked against the resolved file system before anything is
        // written; the result may be empty, so a catalog can have no location.
        Optional<String> fileSystemLocation = fileSystemService.checkCatalogLocation(fileSystemId, request.getFileSystemLocation());

        // Missing properties become an empty map, so a new cache entry never holds null
        // properties.
        Map<String, String> properties = (request.getProperties() != null) ? request.getProperties() : Map.of();

        // Check - is the current user authorized to perform "create catalog" action?
        authorizer.authorizeCatalogCreate(principal);

        // Validation and the create authorization above run outside the lock; only the store
        // write, cache update and event are serialized.
        lock.lock();
        try
        {
            // Add catalog to store
            Optional<UUID> id = store.createIfNotExists(
                    catalogName,
                    request.getDescription(),
                    principal.id(),
                    fileSystemId,
                    fileSystemName,
                    fileSystemLocation,
                    properties);
            // Existence is decided by the store, not the cache: an empty id means the name is
            // taken, and nothing is cached or announced.
            if (id.isEmpty())
            {
                throw new IcebergCatalogAlreadyExistsException(catalogName);
            }

            // Add catalog to cache
            IcebergCatalogDetails info = new IcebergCatalogDetails(
                    id.get(),
                    catalogName,
                    Optional.of(principal.id()),
                    request.getDescription(),
                    fileSystemId,
                    fileSystemLocation,
                    properties);
            // Cached only after the store write succeeded, owned by the creator; the event that
            // follows carries the request's names as given, not the normalized ones.
            catalogs.put(catalogName, info);

            // Send "create" event
            eventListenerManager.icebergCatalogEvent(new IcebergCatalogEvent(
                    now(),
                    IcebergCatalogEvent.EventType.CREATE_ICEBERG_CATALOG,
                    principal.name(),

                    request.getCatalogName(),
                    request.getFileSystemName(),
                    request.getFileSystemLocation(),
                    request.getDescription()));
        }
        finally
        {
            lock.unlock();
        }
    }

    public void update(AuthenticatedPrincipal principal, String catalogName, IcebergCatalogUpdateRequest request)
    {
        catalogName = VALIDATION_CATALOG.normalizeObjectName(catalogName);
        // A request with every field null is rejected before the lock or any lookup, so even an
        // unknown catalog name gets a bad request here rather than a missing-catalog error.
        if (request.getCatalogName() == null &&
                request.getDescription() == null &&
                request.getFileSystemLocation() == null &&
                request.getUpdatedProperties() == null &&
                request.getRemovedProperties() == null)
        {
            throw new CatalogBadRequestException("Nothing to update");
        }

        lock.lock();
        try
        {
            // Find the catalog
            IcebergCatalogDetails details = catalogs.get(catalogName);
            if (details == null)
            {
                throw new IcebergCatalogDoesNotExistException(catalogName);
            }

            // Check - is the current user allowed to alter the catalog?
            authorizer.authorizeCatalogAlter(principal, details.toSecurable());

            // Update the catalog
            String newCatalogName = (request.getCatalogName() != null) ? VALIDATION_CATALOG.normalizeObjectName(request.getCatalogName().getValue()) : catalogName;
            // Each field left null keeps its current value, and a new name is normalized like the
            // original.
            String newDescription = (request.getDescription() != null) ? request.getDescription().getValue() : details.description();
            Optional<String> newFileSystemLocation = details.fileSystemLocation();
            if (request.getFileSystemLocation() != null)
            {
                // A new location is checked against the catalog's existing file system; update
                // offers no way to change the file system itself.
                newFileSystemLocation = fileSystemService.checkCatalogLocation(details.fileSystemId(), request.getFileSystemLocation().getValue());
            }
            // The current properties are merged with the updated and removed entries; this runs
            // even when both are null.
            Map<String, String> newProperties = mergeProperties(
                    details.properties(),
                    request.getUpdatedProperties(),
                    request.getRemovedProperties());
            // The store row is found by id, so renaming needs no old-name lookup; false means the
            // row disappeared after the cache was read.
            boolean updated = store.updateIfExists(
                    details.catalogId(),
                    newCatalogName,
                    newDescription,
                    newFileSystemLocation,
                    newProperties);
            if (!updated)
            {
                throw new IcebergCatalogDoesNotExistException(catalogName);
            }

            // Replace or add catalog (by name in the cache memory)
            IcebergCatalogDetails newDetails = new IcebergCatalogDetails(
                    details.catalogId(),
                    newCatalogName,
                    details.ownerId(),
                    newDescription,
                    details.fileSystemId(),
                    newFileSystemLocation,
                    newProperties);
            // The entry goes in under the new name before the old key is removed, so lock-free
            // readers never find the catalog missing. Renaming sales to sales2 briefly maps both
            // keys to the new details. With an unchanged name the put simply replaces the entry.
            catalogs.put(newCatalogName, newDetails);

            // The event below looks up the file system name from its id and sends an absent
            // location as an empty string.
            if (!newCatalogName.equals(catalogName))
            {
                // Remove catalog from the cache by the old name
                catalogs.remove(catalogName);
            }

            // Send "update" event
            eventListenerManager.icebergCatalogEvent(new IcebergCatalogEvent(
                    now(),
                    IcebergCatalogEvent.EventType.UPDATE_ICEBERG_CATALOG,
                    principal.name(),

                    newCatalogName,
                    fileSystemService.fileSystemName(details.fileSystemId()),
                    newFileSystemLocation.orElse(""),
                    newDescription));
        }
        finally
        {
            lock.unlock();
        }
    }

    /**
     * Drops a catalog found in the cache, after a drop authorization check against its cached
     * details.
     */
    public void delete(AuthenticatedPrincipal principal, String catalogName)
    {
        catalogName = VALIDATION_CATALOG.normalizeObjectName(catalogName);
        lock.lock();
        try
        {
            // Find the catalog
            IcebergCatalogDetails details = catalogs.get(catalogName);
            if (details == null)
            {
                throw new IcebergCatalogDoesNotExistException(catalogName);
            }

            // Check - is the current user allowed to drop the catalog?
            authorizer.authorizeCatalogDrop(principal, details.toSecurable());

            // Delete the catalog from store
            boolean deleted = store.deleteIfExists(details.catalogId(), details.catalogName());
            // False means the store no longer had that id and name. On success the steps below
            // remove the cache entry, invalidate cached table metadata by catalog id, call
            // clearPrivileges and send the event, all still under the lock.
            if (!deleted)
            {
                throw new IcebergCatalogDoesNotExistException(catalogName);
            }

            // Delete the catalog from the cache
            catalogs.remove(details.catalogName());

            // Invalidate table metadata cache for this catalog
            tableMetadataCache.invalidateCatalog(details.catalogId());

            // Clear privileges
            privilegeInternalService.clearPrivileges();

            // Send "drop" event
            eventListenerManager.icebergCatalogEvent(new IcebergCatalogEvent(
                    now(),
                    IcebergCatalogEvent.EventType.DELETE_ICEBERG_CATALOG,
                    principal.name(),

                    details.catalogName(),
                    fileSystemService.fileSystemName(details.fileSystemId()),
                    details.fileSystemLocation().orElse(""),
                    details.description()));
        }
        finally
        {
            lock.unlock();
        }
    }

    /**
     * Reads the cache without the lock, so an unknown name fails as not existing before any
     * authorization is attempted.
     */
    public IcebergCatalogDetails getDetails(AuthenticatedPrincipal principal, String catalogName)
    {
        catalogName = VALIDATION_CATALOG.normalizeObjectName(catalogName);
        IcebergCatalogDetails details = catalogs.get(catalogName);
        if (details == null)
        {
            throw new IcebergCatalogDoesNotExistException(catalogName);
        }
        // Check - is the current user allowed to describe the catalog?
        authorizer.authorizeCatalogDescribe(principal, details.toSecurable());
        return details;
    }

    public IcebergCatalogInfo info(AuthenticatedPrincipal principal, String catalogName)
    {
        catalogName = VALIDATION_CATALOG.normalizeObjectName(catalogName);
        // Unlike getDetails this reads the store, not the cache, and returns the store's own info
        // view.
        Optional<IcebergCatalogInfoEx> info = store.getInfo(catalogName);
        if (info.isEmpty())
        {
            throw new IcebergCatalogDoesNotExistException(catalogName);
        }
        // Check - is the current user allowed to describe the catalog?
        authorizer.authorizeCatalogDescribe(principal, info.get().toSecurable());
        return info.get().info();
    }

    public IcebergCatalogListResponse listInfo(AuthenticatedPrincipal principal, ResultPage page)
    {
        // Authorization is resolved once into a predicate, and the store is given the page plus a
        // filter that tests each catalog's securable against it.
        AuthorizerCatalogPredicate authorizerPredicate = authorizer.authorizeCatalogList(principal);
        return store.listInfo(page, details -> authorizerPredicate.test(details.toSecurable()));
    }

    public IcebergCatalogCheckResponse check(AuthenticatedPrincipal principal, String catalogName)
    {
        String normalizedCatalogName = VALIDATION_CATALOG.normalizeObjectName(catalogName);
        // Runs inside executeWithIo, so the file system session and IO factory exist only for this
        // check and are closed when it returns or throws.
        return executeWithIo(principal, normalizedCatalogName, (catalogContext, ioFactory) -> {
            // Check - is the current user allowed to check the catalog?
            authorizer.authorizeCatalogCheck(principal, catalogContext.toSecurable());
            Optional<String> defaultLocation = catalogContext.defaultLocationProvider().defaultLocation();
            // With no default location there is nothing to probe, and the check passes.
            if (defaultLocation.isPresent())
            {
                // Other failures while probing, such as creating the file IO, are rewrapped as a
                // check exception using toString; a check exception thrown inside passes through
                // unchanged.
                try
                {
                    CatalogFileSystem fileSystem = ioFactory.createFileIO(principal, IcebergOptions.DEFAULT).fileSystem();
                    Optional<Boolean> exists = fileSystem.directoryExists(defaultLocation.get());
                    // An empty result means the file system could not tell, so only a definite
                    // false fails the check.
                    if (exists.isPresent() && !exists.get())
                    {
                        throw new IcebergCatalogCheckException(normalizedCatalogName, format("Default location \"%s\" doesn't exist or is not a directory", defaultLocation.get()));
                    }
                }
                catch (IcebergCatalogCheckException e)
                {
                    // Already a "check" exception
                    throw e;
                }
                catch (Exception e)
                {
                    // Convert any other exception into a "check" exception
                    throw new IcebergCatalogCheckException(normalizedCatalogName, e.toString());
                }
            }
            return new IcebergCatalogCheckResponse(true);
        });
    }

    /**
     * Returns false without writing when the new owner already owns the catalog, and true after
     * the store and cache are updated; no event is sent.
     */
    public boolean grantOwnership(
        AuthenticatedPrincipal principal,
        String catalogName,
        AuthenticatedPrincipal newOwnerPrincipal
    )
    {
        catalogName = VALIDATION_CATALOG.normalizeObjectName(catalogName);
        lock.lock();
        try
        {
            // Find the catalog
            IcebergCatalogDetails details = catalogs.get(catalogName);
            if (details == null)
            {
                throw new IcebergCatalogDoesNotExistException(catalogName);
            }

            // Check - is the current user allowed to grant ownership of the catalog?
            authorizer.authorizeGrantOwnership(principal, details.toSecurable());

            // A catalog with no owner compares as empty, never matches, and always goes on to the
            // update.
            if (details.ownerId().equals(Optional.of(newOwnerPrincipal.id())))
            {
                // New grantee is already the owner, nothing to do
                return false;
            }

            // Update catalog owner
            boolean updated = store.updateOwnerIfExists(details.catalogId(), newOwnerPrincipal.id());
            if (!updated)
            {
                throw new IcebergCatalogDoesNotExistException(catalogName);
            }

            // Update owner for catalog details in the cache
            IcebergCatalogDetails newDetails = new IcebergCatalogDetails(
                    details.catalogId(),
                    details.catalogName(),
                    Optional.of(newOwnerPrincipal.id()),
                    details.description(),
                    details.fileSystemId(),
                    details.fileSystemLocation(),
                    details.properties());
            // Only the owner differs; name, description, location and properties are copied from
            // the cached details.
            catalogs.put(details.catalogName(), newDetails);

            return true;
        }
        finally
        {
            lock.unlock();
        }
    }

    public ConfigResponse getRestConfig(AuthenticatedPrincipal principal, String catalogName)
    {
        // Going through getDetails gives this the same normalization, lookup and describe
        // authorization.
        IcebergCatalogDetails details = getDetails(principal, catalogName);

        Map<String, String> defaults = new HashMap<>();
        if (details.properties() != null)
        {
            defaults.putAll(details.properties());
        }

        // Overrides win over defaults. For catalog sales with location /data/sales and properties
        // {a=1}, defaults are {a=1} and overrides are rest-metrics-reporting-enabled=false,
        // prefix=sales, location=/data/sales, view-endpoints-supported=true; without a location
        // the location key is omitted.
        Map<String, String> overrides = new HashMap<>();
        overrides.put("rest-metrics-reporting-enabled", FALSE.toString());
        overrides.put("prefix", details.catalogName());
        if (details.fileSystemLocation().isPresent())
        {
            overrides.put("location", details.fileSystemLocation().get());
        }
        overrides.put("view-endpoints-supported", "true");

        return ConfigResponse.builder()
                .withDefaults(defaults)
                .withOverrides(overrides)
                .build();
    }

    /**
     * Looks the catalog up in the cache by normalized name and runs the action on a context built
     * from it.
     */
    public <T> T execute(
            AuthenticatedPrincipal principal,
            String catalogName,
            Function<IcebergCatalogContext, T> action
    )
    {
        catalogName = VALIDATION_CATALOG.normalizeObjectName(catalogName);
        IcebergCatalogDetails details = catalogs.get(catalogName);
        if (details == null)
        {
            throw new IcebergCatalogDoesNotExistException(catalogName);
        }
        return execute(principal, details, action);
    }

    public <T> T execute(
            AuthenticatedPrincipal principal,
            UUID catalogId,
            String catalogName,
            Function<IcebergCatalogContext, T> action
    )
    {
        catalogName = VALIDATION_CATALOG.normalizeObjectName(catalogName);
        IcebergCatalogDetails details = catalogs.get(catalogName);
        // A caller holding an old id is refused even when the name resolves. If a catalog was
        // dropped and recreated under the same name, the cached catalogId differs and this throws
        // as not existing.
        if (details == null || !(catalogId.equals(details.catalogId())))
        {
            throw new IcebergCatalogDoesNotExistException(catalogName);
        }
        return execute(principal, details, action);
    }

    public <T> T executeWithIo(
            AuthenticatedPrincipal principal,
            String catalogName,
            BiFunction<IcebergCatalogContext, CatalogIcebergFileIOFactory, T> action
    )
    {
        catalogName = VALIDATION_CATALOG.normalizeObjectName(catalogName);
        IcebergCatalogDetails details = catalogs.get(catalogName);
        if (details == null)
        {
            throw new IcebergCatalogDoesNotExistException(catalogName);
        }
        return executeWithIo(principal, details, action);
    }

    /**
     * The session and IO factory live only for the action: try-with-resources closes the factory
     * first, then the session, even if the action throws.
     */
    public <T> T executeWithIo(
        AuthenticatedPrincipal principal,
        IcebergCatalogDetails details,
        BiFunction<IcebergCatalogContext, CatalogIcebergFileIOFactory, T> action
    )
    {
        return execute(principal, details, catalogContext -> {
            try (FileSystemSession fileSystemContext = fileSystemService.createCatalogSession(details.fileSystemId());
                 CatalogIcebergFileIOFactory ioFactory = new CatalogIcebergFileIOFactory(fileSystemContext.resource()))
            {
                return action.apply(catalogContext, ioFactory);
            }
        });
    }

    /**
     * Opens the same session and factory as executeWithIo but does not close them; the caller owns
     * the returned record and must close it.
     */
    public CatalogIoSession openIoSession(
            AuthenticatedPrincipal principal,
            String catalogName
    )
    {
        catalogName = VALIDATION_CATALOG.normalizeObjectName(catalogName);
        IcebergCatalogDetails details = catalogs.get(catalogName);
        if (details == null)
        {
            throw new IcebergCatalogDoesNotExistException(catalogName);
        }

        return execute(principal, details, catalogContext -> {
            FileSystemSession fileSystemSession = fileSystemService.createCatalogSession(details.fileSystemId());
            CatalogIcebergFileIOFactory ioFactory = new CatalogIcebergFileIOFactory(fileSystemSession.resource());
            return new CatalogIoSession(catalogContext, fileSystemSession, ioFactory);
        });
    }

    public record CatalogIoSession(
            IcebergCatalogContext catalogContext,
            FileSystemSession fileSystemSession,
            CatalogIcebergFileIOFactory ioFactory
    ) implements AutoCloseable
    {
        /**
         * Closes in the same order as executeWithIo; the finally still closes the session when
         * closing the factory throws.
         */
        @Override
        public void close()
        {
            try
            {
                ioFactory.close();
            }
            finally
            {
                fileSystemSession.close();
            }
        }
    }

    /**
     * Builds the per-call context from cached details and applies the action; no authorization
     * happens here, and check() authorizes inside its own action.
     */
    private <T> T execute(
            AuthenticatedPrincipal principal,
            IcebergCatalogDetails details,
            Function<IcebergCatalogContext, T> action
    )
    {
        // Maintenance mode is set when the properties contain the key at all, whatever its value.
        IcebergCatalogContext catalogContext = new IcebergCatalogContext(
                principal,
                details.catalogId(),
                details.catalogName(),
                details.ownerId(),
                new IcebergCatalogDefaultLocationProvider(details.catalogName(), details.fileSystemLocation()),
                details.properties().containsKey("valvario-maintenance-principal"));
        return action.apply(catalogContext);
    }
}
