/*
 * Keeps named file system definitions in FileSystemStore and a live in-memory map from each stored
 * id to a factory built by the matching plugin provider. initialize runs first: it builds the
 * property-redaction classifier from the registered providers and rebuilds a factory for every
 * stored file system. Create, update, delete and ownership changes run under one lock and build
 * the new factory before writing the store. Only after the write succeeds do they swap the map
 * entry, close the replaced factory and publish an event. Name and id lookups (resolveSecurable,
 * fileSystemName, createCatalogSession) read the map without the lock, while info and
 * listFileSystems read the store.
 */
package ru.valvario.catalog.core.filesystem;

import com.google.inject.Inject;

import io.airlift.log.Logger;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.time.Instant;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import ru.valvario.catalog.CatalogObjectNameValidation;
import ru.valvario.catalog.CatalogUtils;
import ru.valvario.catalog.core.eventlistener.CatalogEventListenerManager;
import ru.valvario.catalog.core.principal.AuthenticatedPrincipal;
import ru.valvario.catalog.core.security.authorization.Authorizer;
import ru.valvario.catalog.core.security.authorization.PrivilegeInternalService;
import ru.valvario.catalog.core.security.authorization.predicate.AuthorizerFileSystemPredicate;
import ru.valvario.catalog.core.security.authorization.securable.FileSystemInternalSecurable;
import ru.valvario.catalog.core.security.authorization.securable.SecurableItem;
import ru.valvario.catalog.plugin.CatalogPluginContextProvider;
import ru.valvario.catalog.plugin.CatalogPluginRegistry;
import ru.valvario.catalog.plugin.ExtensionPropertyClassifier;
import ru.valvario.catalog.spi.client.ResultPage;
import ru.valvario.catalog.spi.eventlistener.CatalogFileSystemEvent;
import ru.valvario.catalog.spi.exception.CatalogBadRequestException;
import ru.valvario.catalog.spi.exception.CatalogException;
import ru.valvario.catalog.spi.exception.CatalogFileSystemAlreadyExistsException;
import ru.valvario.catalog.spi.exception.CatalogFileSystemCheckException;
import ru.valvario.catalog.spi.exception.CatalogFileSystemDoesNotExistException;
import ru.valvario.catalog.spi.exception.CatalogInternalServerErrorException;
import ru.valvario.catalog.spi.filesystem.CatalogFileSystem;
import ru.valvario.catalog.spi.filesystem.CatalogFileSystemFactory;
import ru.valvario.catalog.spi.filesystem.CatalogFileSystemProvider;
import ru.valvario.catalog.spi.filesystem.CatalogFileSystemType;
import ru.valvario.catalog.spi.model.FileSystemCheckResponse;
import ru.valvario.catalog.spi.model.FileSystemCreateRequest;
import ru.valvario.catalog.spi.model.FileSystemInfo;
import ru.valvario.catalog.spi.model.FileSystemListResponse;
import ru.valvario.catalog.spi.model.FileSystemUpdateRequest;
import ru.valvario.catalog.store.FileSystemStore;

public class FileSystemService
{
    private static final Logger log = Logger.get(FileSystemService.class);

    private final Authorizer authorizer;
    private final FileSystemStore fileSystemStore;
    private final CatalogPluginRegistry pluginRegistry;
    private final CatalogPluginContextProvider pluginContextProvider;
    private final CatalogEventListenerManager eventListenerManager;

    /**
     * Makes initialize run its body at most once, even if it is called again after the container's
     * PostConstruct call.
     */
    private final AtomicBoolean initialized = new AtomicBoolean();
    /**
     * Serializes every mutation that touches both the store and idToFactory, so the two stay in
     * step; read paths never take it.
     */
    private final Lock lock = new ReentrantLock();
    /**
     * Keyed by the store's id, not by name, so a rename only replaces the value; lookups by name
     * must scan the values.
     */
    private final ConcurrentHashMap<UUID, UsageAwareCatalogFileSystemFactory> idToFactory = new ConcurrentHashMap<>();
    private final PrivilegeInternalService privilegeInternalService;
    /**
     * Volatile because initialize assigns it on one thread while info and listFileSystems read it
     * on request threads; it is null until initialize has run.
     */
    private volatile ExtensionPropertyClassifier<CatalogFileSystemType> fileSystemPropertyClassifier;

    @Inject
    public FileSystemService(
            Authorizer authorizer,
            FileSystemStore fileSystemStore,
            CatalogPluginRegistry pluginRegistry,
            CatalogPluginContextProvider pluginContextProvider,
            CatalogEventListenerManager eventListenerManager,
            PrivilegeInternalService privilegeInternalService)
    {
        this.authorizer = Objects.requireNonNull(authorizer, "authorizer");
        this.fileSystemStore = Objects.requireNonNull(fileSystemStore, "fileSystemStore");
        this.pluginRegistry = Objects.requireNonNull(pluginRegistry, "pluginRegistry");
        this.pluginContextProvider = Objects.requireNonNull(pluginContextProvider, "pluginContextProvider");
        this.eventListenerManager = Objects.requireNonNull(eventListenerManager, "eventListenerManager");
        this.privilegeInternalService = Objects.requireNonNull(privilegeInternalService, "privilegeInternalService");
    }

    @PostConstruct
    public void initialize()
    {
        // compareAndSet flips the flag atomically, so a second or concurrent call returns here
        // without rebuilding anything.
        if (!initialized.compareAndSet(false, true)) {
            // already initialized
            return;
        }

        // classifier for redacting sensitive file system properties
        ExtensionPropertyClassifier.Builder<CatalogFileSystemType> fileSystemPropertyClassifierBuilder =
                new ExtensionPropertyClassifier.Builder<>(CatalogFileSystemType.class);

        // A type with no registered provider adds no entry to the classifier;
        // createFileSystemFactory separately rejects such a type when a file system is built.
        for (CatalogFileSystemType type : CatalogFileSystemType.values()) {
            Optional<CatalogFileSystemProvider> provider = pluginRegistry.getCatalogFileSystemProvider(type);
            if (provider.isPresent()) {
                fileSystemPropertyClassifierBuilder.add(
                        type,
                        provider.get().redactedPropertyKeys());
            }
        }
        // Published before the factories are loaded, so redaction is ready as soon as the stored
        // file systems become visible.
        this.fileSystemPropertyClassifier = fileSystemPropertyClassifierBuilder.build();

        // initialize file systems upon startup
        lock.lock();
        try {
            // startup is true here, so a stored definition that no longer builds becomes a faulty
            // factory instead of aborting startup; its id is still mapped and resolveSecurable can
            // find it.
            for (FileSystemDetails info : fileSystemStore.fileSystemAllDetails()) {
                idToFactory.put(
                        info.id(),
                        createFileSystemFactory(
                                info.name(),
                                info.ownerId(),
                                info.type(),
                                info.properties(),
                                true));
            }
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Looks up the provider for the type, asks it to build the plugin factory and wraps the result
     * with the name and owner. The startup flag decides whether a failure is logged and captured
     * or rethrown to the caller.
     */
    private UsageAwareCatalogFileSystemFactory createFileSystemFactory(
            String fileSystemName,
            Optional<UUID> ownerId,
            CatalogFileSystemType fileSystemType,
            Map<String, String> properties,
            boolean startup)
    {
        try {
            Optional<CatalogFileSystemProvider> provider = pluginRegistry.getCatalogFileSystemProvider(fileSystemType);
            // Thrown inside the try on purpose, so a missing plugin goes through the same catch
            // and message handling as a provider failure.
            if (provider.isEmpty()) {
                throw new CatalogInternalServerErrorException(String.format(
                        "No plugin for %s file system \"%s\"",
                        fileSystemType,
                        fileSystemName));
            }
            CatalogFileSystemFactory factory = provider.get().createFileSystemFactory(
                    pluginContextProvider.get(),
                    fileSystemName,
                    properties);
            return new UsageAwareCatalogFileSystemFactory(fileSystemName, ownerId, factory);
        }
        catch (Exception e) {
            String errorMessage;
            // A bad-request error from the provider keeps its original text without a prefix. Any
            // other exception is wrapped: for type T, name "lake" and cause "timeout", the message
            // becomes: T file system "lake" failed to start: timeout.
            if (e instanceof CatalogBadRequestException catalogBadRequestException) {
                errorMessage = catalogBadRequestException.getOriginalMessage();
            }
            else {
                errorMessage = String.format(
                        "%s file system \"%s\" failed to start: %s",
                        fileSystemType,
                        fileSystemName,
                        e.getMessage());
            }
            // At startup the error is logged and stored in a FaultyCatalogFileSystemFactory under
            // the same name and owner, so the entry stays in the map and the error is kept with
            // it.
            if (startup) {
                errorMessage += ". Please ask administrator to re-create the file system";
                CatalogException exception = new CatalogInternalServerErrorException(errorMessage, e);
                log.error(e, errorMessage);
                return new UsageAwareCatalogFileSystemFactory(fileSystemName, ownerId, new FaultyCatalogFileSystemFactory(exception));
            }
            // On create, update and ownership changes the failure reaches the caller as a bad
            // request, and nothing has been written to the store yet.
            throw new CatalogBadRequestException(errorMessage, e);
        }
    }

    @PreDestroy
    public void stop()
    {
        // Holding the lock keeps a concurrent create or update from adding a factory between the
        // close loop and the clear.
        lock.lock();
        try {
            for (UsageAwareCatalogFileSystemFactory factory : idToFactory.values()) {
                factory.close();
            }
            idToFactory.clear();
        }
        finally {
            lock.unlock();
        }
    }

    public void createFileSystem(AuthenticatedPrincipal currentPrincipal, FileSystemCreateRequest request)
            throws CatalogException
    {
        // Checked before the name is normalized or the type resolved, so an unauthorized caller
        // sees the authorization error first.
        authorizer.authorizeFileSystemCreate(currentPrincipal);

        String name = CatalogObjectNameValidation.VALIDATION_FILE_SYSTEM.normalizeObjectName(request.getFileSystemName());
        CatalogFileSystemType type = CatalogUtils.resolveFileSystemType(request.getType());
        // Holding the lock from the factory build through the store insert and map put means two
        // creates of the same name are handled one after the other.
        lock.lock();
        try {
            // create file system factory in advance - will fail upon bad configuration
            UUID id = UUID.randomUUID();
            // Built before the insert, so a bad configuration fails the request with nothing
            // stored.
            UsageAwareCatalogFileSystemFactory factory = createFileSystemFactory(
                    name,
                    Optional.of(currentPrincipal.id()),
                    type,
                    request.getProperties(),
                    false);
            boolean created = fileSystemStore.createFileSystemIfNotExists(
                    id,
                    currentPrincipal.id(),
                    name,
                    request.getDescription(),
                    type,
                    request.getProperties());
            // Another file system already holds this name: the prebuilt factory is closed before
            // the error so it is not left open outside the map.
            if (!created) {
                factory.close();
                throw new CatalogFileSystemAlreadyExistsException(name);
            }
            // The map entry is added only after the store insert succeeded, so the map never holds
            // an id that the store lacks.
            idToFactory.put(id, factory);
            eventListenerManager.fileSystemEvent(new CatalogFileSystemEvent(Instant.now(), CatalogFileSystemEvent.EventType.CREATE_FILE_SYSTEM, currentPrincipal.name(), name, type.name(), request.getDescription()));
        }
        finally {
            lock.unlock();
        }
    }

    public void updateFileSystem(
            AuthenticatedPrincipal currentPrincipal,
            String fileSystemName,
            FileSystemUpdateRequest request)
    {
        // The normalized name is used both for the lookup and for the not-found message.
        fileSystemName = CatalogObjectNameValidation.VALIDATION_FILE_SYSTEM.normalizeObjectName(fileSystemName);
        UsageAwareCatalogFileSystemFactory newFactory = null;
        lock.lock();
        try {
            Optional<FileSystemDetails> details = fileSystemStore.fileSystemDetails(fileSystemName);
            if (details.isEmpty()) {
                throw new CatalogFileSystemDoesNotExistException(fileSystemName);
            }
            // Authorization needs the stored owner and id, so it comes after the lookup and inside
            // the lock.
            authorizer.authorizeFileSystemAlter(currentPrincipal, details.get().toSecurable());

            // A request whose four fields are all null is rejected; this check runs only after
            // authorization.
            if ((request.getFileSystemName() == null) && (request.getDescription() == null) && (request.getUpdatedProperties() == null) && (request.getRemovedProperties() == null)) {
                throw new CatalogBadRequestException("Nothing to update");
            }

            // A null field keeps the stored value, while a present wrapper sets the new one even
            // when its value is null. A new name is normalized the same way as the current one.
            String newName = (request.getFileSystemName() != null) ? CatalogObjectNameValidation.VALIDATION_FILE_SYSTEM.normalizeObjectName(request.getFileSystemName().getValue()) : fileSystemName;
            String newDescription = (request.getDescription() != null) ? request.getDescription().getValue() : details.get().description();
            // The new property map comes from the stored properties together with the updated and
            // removed entries in the request, and it is what both the new factory and the store
            // receive.
            Map<String, String> newProperties = CatalogUtils.mergeProperties(details.get().properties(), request.getUpdatedProperties(), request.getRemovedProperties());

            // create file system factory in advance - will fail upon bad configuration
            newFactory = createFileSystemFactory(
                    newName,
                    details.get().ownerId(),
                    details.get().type(),
                    newProperties,
                    false);

            // Written by id, so a rename is a plain update; false means the row vanished after the
            // lookup.
            boolean updated = fileSystemStore.updateFileSystemIfExists(details.get().id(), newName, newDescription, newProperties);
            if (!updated) {
                throw new CatalogFileSystemDoesNotExistException(fileSystemName);
            }

            // put returns the factory it replaced, which is closed only after the new one is in
            // place.
            UsageAwareCatalogFileSystemFactory oldFactory = idToFactory.put(details.get().id(), newFactory);
            if (oldFactory != null) {
                oldFactory.close();
            }
            eventListenerManager.fileSystemEvent(new CatalogFileSystemEvent(Instant.now(), CatalogFileSystemEvent.EventType.UPDATE_FILE_SYSTEM, currentPrincipal.name(), newName, details.get().type().name(), newDescription));
        }
        catch (Exception e) {
            // When the store write or an earlier step throws, the prebuilt factory would otherwise
            // stay open outside the map, so it is closed before rethrowing.
            if (newFactory != null) {
                newFactory.close();
            }
            throw e;
        }
        finally {
            lock.unlock();
        }
    }

    public void deleteFileSystem(AuthenticatedPrincipal currentPrincipal, String fileSystemName)
    {
        fileSystemName = CatalogObjectNameValidation.VALIDATION_FILE_SYSTEM.normalizeObjectName(fileSystemName);
        lock.lock();
        try {
            Optional<FileSystemDetails> details = fileSystemStore.fileSystemDetails(fileSystemName);
            if (details.isEmpty()) {
                throw new CatalogFileSystemDoesNotExistException(fileSystemName);
            }
            // Like update, the drop check needs the stored securable, so it follows the lookup.
            authorizer.authorizeFileSystemDrop(currentPrincipal, details.get().toSecurable());
            UUID id = details.get().id();

            // Deleted by both id and name, matching the row read above.
            boolean deleted = fileSystemStore.deleteFileSystemIfExists(id, fileSystemName);
            if (!deleted) {
                throw new CatalogFileSystemDoesNotExistException(fileSystemName);
            }
            // The store row is gone before the map entry is removed and closed, so a failed delete
            // leaves the factory in use.
            UsageAwareCatalogFileSystemFactory oldFactory = idToFactory.remove(id);
            if (oldFactory != null) {
                oldFactory.close();
            }

            // Runs on every successful delete, before the event is published.
            privilegeInternalService.clearPrivileges();
            eventListenerManager.fileSystemEvent(new CatalogFileSystemEvent(Instant.now(), CatalogFileSystemEvent.EventType.DELETE_FILE_SYSTEM, currentPrincipal.name(), fileSystemName, details.get().type().name(), details.get().description()));
        }
        finally {
            lock.unlock();
        }
    }

    public FileSystemInfo info(AuthenticatedPrincipal currentPrincipal, String fileSystemName)
    {
        fileSystemName = CatalogObjectNameValidation.VALIDATION_FILE_SYSTEM.normalizeObjectName(fileSystemName);
        // Reads the store without the lock; the returned info passes properties through the
        // classifier so sensitive keys are redacted.
        Optional<FileSystemDetails> details = fileSystemStore.fileSystemDetails(fileSystemName);
        if (details.isEmpty()) {
            throw new CatalogFileSystemDoesNotExistException(fileSystemName);
        }
        authorizer.authorizeFileSystemDescribe(currentPrincipal, details.get().toSecurable());
        return details.get().toInfo(fileSystemPropertyClassifier);
    }

    public FileSystemListResponse listFileSystems(AuthenticatedPrincipal currentPrincipal, ResultPage page)
    {
        AuthorizerFileSystemPredicate authorizerPredicate = authorizer.authorizeFileSystemList(currentPrincipal);
        // The authorization predicate is applied to each stored row inside the store call, so
        // filtering happens together with paging.
        return fileSystemStore.listFileSystems(page, fileSystemPropertyClassifier, details -> authorizerPredicate.test(details.toSecurable()));
    }

    public FileSystemCheckResponse check(AuthenticatedPrincipal currentPrincipal, String fileSystemName)
    {
        String normalizedFileSystemName = CatalogObjectNameValidation.VALIDATION_FILE_SYSTEM.normalizeObjectName(fileSystemName);
        // Resolved from the map, not the store, so the check tests the factory currently in use.
        FileSystemInternalSecurable fileSystemSecurable = resolveSecurable(normalizedFileSystemName);
        authorizer.authorizeFileSystemCheck(currentPrincipal, fileSystemSecurable);
        try (FileSystemSession session = createCatalogSession(fileSystemSecurable.fileSystem().id())) {
            // Creates a file system through the factory as the calling principal with no extra
            // options and closes it at once; getting this far is the whole check.
            try (CatalogFileSystem ignore = session.resource().create(currentPrincipal.name(), Map.of())) {
                return new FileSystemCheckResponse(true);
            }
            catch (Exception e) {
                // e.toString keeps the exception class as well as its message in the reported
                // reason.
                throw new CatalogFileSystemCheckException(normalizedFileSystemName, e.toString());
            }
        }
    }

    public boolean grantOwnership(AuthenticatedPrincipal currentPrincipal, String fileSystemName, AuthenticatedPrincipal newOwnerPrincipal)
    {
        fileSystemName = CatalogObjectNameValidation.VALIDATION_FILE_SYSTEM.normalizeObjectName(fileSystemName);
        lock.lock();
        try {
            Optional<FileSystemDetails> details = fileSystemStore.fileSystemDetails(fileSystemName);
            if (details.isEmpty()) {
                throw new CatalogFileSystemDoesNotExistException(fileSystemName);
            }
            // Ownership changes need both the stored row and a mapped factory; a missing map entry
            // is reported as if the file system did not exist.
            UsageAwareCatalogFileSystemFactory oldFactory = idToFactory.get(details.get().id());
            if (oldFactory == null) {
                throw new CatalogFileSystemDoesNotExistException(fileSystemName);
            }
            authorizer.authorizeGrantOwnership(currentPrincipal, details.get().toSecurable());
            // Granting to the current owner changes nothing and returns false without rebuilding.
            if (details.get().ownerId().equals(Optional.of(newOwnerPrincipal.id()))) {
                return false;
            }

            // The owner id is held in the wrapper, so an ownership change rebuilds the factory
            // from the stored type and properties under the new owner. It is built before the
            // store write, so a failed rebuild leaves the owner unchanged.
            UsageAwareCatalogFileSystemFactory newFactory = createFileSystemFactory(
                    oldFactory.name(),
                    Optional.of(newOwnerPrincipal.id()),
                    details.get().type(),
                    details.get().properties(),
                    false);

            // If the owner update fails, the rebuilt factory is closed and the old one stays
            // mapped.
            boolean updated = fileSystemStore.updateOwner(details.get().id(), newOwnerPrincipal.id());
            if (!updated) {
                newFactory.close();
                throw new CatalogFileSystemDoesNotExistException(fileSystemName);
            }
            // The new factory is mapped before the old one is closed, so lookups never find the id
            // unmapped.
            idToFactory.put(details.get().id(), newFactory);
            oldFactory.close();

            return true;
        }
        finally {
            lock.unlock();
        }
    }

    public FileSystemInternalSecurable resolveSecurable(String fileSystemName)
    {
        fileSystemName = CatalogObjectNameValidation.VALIDATION_FILE_SYSTEM.normalizeObjectName(fileSystemName);
        // A linear scan of the map without the lock; the owner comes from the wrapper, so it
        // reflects the most recent factory swap.
        for (Map.Entry<UUID, UsageAwareCatalogFileSystemFactory> entry : idToFactory.entrySet()) {
            if (fileSystemName.equals(entry.getValue().name())) {
                return new FileSystemInternalSecurable(new SecurableItem(entry.getKey(), entry.getValue().getOwnerId(), fileSystemName));
            }
        }
        // Thrown when no mapped factory carries the normalized name.
        throw new CatalogFileSystemDoesNotExistException(fileSystemName);
    }

    public String fileSystemName(UUID fileSystemId)
    {
        // Reads only the map, so a deleted file system fails here even if a catalog still holds
        // its id.
        UsageAwareCatalogFileSystemFactory factory = idToFactory.get(fileSystemId);
        if (factory == null) {
            // catalog is associated with file system that no longer exists
            throw new CatalogInternalServerErrorException("File system referenced by catalog does not exist");
        }
        return factory.name();
    }

    /**
     * Access the file system that a catalog is associated with.
     */
    public FileSystemSession createCatalogSession(UUID fileSystemId)
    {
        UsageAwareCatalogFileSystemFactory factory = idToFactory.get(fileSystemId);
        if (factory == null) {
            // catalog is associated with file system that no longer exists
            throw new CatalogInternalServerErrorException("File system referenced by catalog does not exist");
        }
        // The session wraps the shared factory; callers here close it with try-with-resources.
        return new FileSystemSession(factory);
    }

    public Optional<String> checkCatalogLocation(UUID fileSystemId, String location)
    {
        // A null or empty location skips validation and yields an empty Optional.
        if (location != null && !location.isEmpty()) {
            location = CatalogUtils.normalizeNotEmpty(location, "File system location cannot be empty");
            try (FileSystemSession session = createCatalogSession(fileSystemId)) {
                // The provider returns an error message for an invalid location; it becomes a bad
                // request and the session is still closed by the try.
                Optional<String> error = session.resource().isLocationValid(location);
                if (error.isPresent()) {
                    throw new CatalogBadRequestException(error.get());
                }
            }
            // The normalized location is returned, not the raw argument.
            return Optional.of(location);
        }
        return Optional.empty();
    }
}
