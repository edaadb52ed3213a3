/*
 * Keeps an in-memory map from each stored file system's id to a usage-tracked plugin factory,
 * keeps that map in step with the database store, and checks every operation with the authorizer.
 * Startup builds a factory for each stored file system; one that fails to build is logged and kept
 * as a FaultyCatalogFileSystemFactory carrying the error. Create, update, ownership transfer,
 * delete and stop write the store and the map under one lock. Name resolution, sessions and
 * location checks read the map without that lock. initialize must run before info or
 * listFileSystems, because both read the property classifier it builds.
 */
package ru.valvario.catalog.core.filesystem;

import com.google.inject.Inject;

import io.airlift.log.Logger;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import ru.valvario.catalog.CatalogUtils;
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

import static java.lang.String.format;
import static java.util.Objects.requireNonNull;
import static ru.valvario.catalog.CatalogObjectNameValidation.VALIDATION_FILE_SYSTEM;

public class FileSystemService {

  private static final Logger log = Logger.get(FileSystemService.class);

  private final Authorizer authorizer;
  private final FileSystemStore fileSystemStore;
  private final CatalogPluginRegistry pluginRegistry;
  private final CatalogPluginContextProvider pluginContextProvider;
  /**
   * Set by the first initialize call, so any later call returns without rebuilding the classifier
   * or reloading factories.
   */
  private final AtomicBoolean initialized = new AtomicBoolean();
  /**
   * Serializes every path that changes the store and idToFactory together: initialize, stop,
   * create, update, delete and grantOwnership. Readers rely on the concurrent map alone.
   */
  private final Lock lock = new ReentrantLock();
  /**
   * Keyed by the store id. Each value holds plugin resources and is closed whenever it is removed
   * or replaced.
   */
  private final ConcurrentHashMap<UUID, UsageAwareCatalogFileSystemFactory> idToFactory = new ConcurrentHashMap<>();
  private final PrivilegeInternalService privilegeInternalService;

  /**
   * Volatile so the classifier built in initialize is visible to info and listFileSystems, which
   * run without the lock. It is null until initialize has run.
   */
  private volatile ExtensionPropertyClassifier<CatalogFileSystemType> fileSystemPropertyClassifier;

  @Inject
  public FileSystemService(
      Authorizer authorizer,
      FileSystemStore fileSystemStore,
      CatalogPluginRegistry pluginRegistry,
      CatalogPluginContextProvider pluginContextProvider,
      PrivilegeInternalService privilegeInternalService) {
    this.authorizer = requireNonNull(authorizer, "authorizer");
    this.fileSystemStore = requireNonNull(fileSystemStore, "fileSystemStore");
    this.pluginRegistry = requireNonNull(pluginRegistry, "pluginRegistry");
    this.pluginContextProvider = requireNonNull(pluginContextProvider, "pluginContextProvider");
    this.privilegeInternalService = requireNonNull(privilegeInternalService, "privilegeInternalService");
  }

  @PostConstruct
  public void initialize() {
    if (!initialized.compareAndSet(false, true)) {
      return;
    }

    ExtensionPropertyClassifier.Builder<CatalogFileSystemType> fileSystemPropertyClassifierBuilder = new ExtensionPropertyClassifier.Builder<>(CatalogFileSystemType.class);

    // Only types with a registered provider add redacted keys, so a type without a plugin gets no
    // redaction entry.
    for (CatalogFileSystemType type : CatalogFileSystemType.values()) {
      Optional<CatalogFileSystemProvider> provider = pluginRegistry.getCatalogFileSystemProvider(type);
      if (provider.isPresent()) {
        fileSystemPropertyClassifierBuilder.add(type, provider.get().redactedPropertyKeys());
      }
    }
    fileSystemPropertyClassifier = fileSystemPropertyClassifierBuilder.build();

    lock.lock();
    try {
      // startup is true here, so a stored file system with a broken configuration does not abort
      // startup. It is loaded as a faulty factory instead, and its error is logged.
      for (FileSystemDetails info : fileSystemStore.fileSystemAllDetails()) {
        idToFactory.put(info.id(), createFileSystemFactory(info.name(), info.ownerId(), info.type(), info.properties(), true));
      }
    } finally {
      lock.unlock();
    }
  }

  /**
   * Builds the plugin factory for the given type. If building fails during startup, the error is
   * wrapped in a faulty factory and returned. At any other time it is rethrown as a bad request.
   * The missing-plugin error is thrown inside the try block, so it is caught and converted the
   * same way.
   */
  private UsageAwareCatalogFileSystemFactory createFileSystemFactory(
      String fileSystemName,
      Optional<UUID> ownerId,
      CatalogFileSystemType fileSystemType,
      Map<String, String> properties,
      boolean startup) {
    try {
      Optional<CatalogFileSystemProvider> provider = pluginRegistry.getCatalogFileSystemProvider(fileSystemType);
      if (provider.isEmpty()) {
        throw new CatalogInternalServerErrorException(format("No plugin for %s file system \"%s\"", fileSystemType, fileSystemName));
      }

      CatalogFileSystemFactory factory = provider.get().createFileSystemFactory(
          pluginContextProvider.get(),
          fileSystemName,
          properties);
      return new UsageAwareCatalogFileSystemFactory(fileSystemName, ownerId, factory);
    } catch (Exception e) {
      String errorMessage;
      // A bad request raised by the plugin keeps its original message. Any other exception,
      // including the missing-plugin error, is reported with the type, the name and its own
      // message.
      if (e instanceof CatalogBadRequestException catalogBadRequestException) {
        errorMessage = catalogBadRequestException.getOriginalMessage();
      } else {
        errorMessage = format("%s file system \"%s\" failed to start: %s", fileSystemType, fileSystemName, e.getMessage());
      }
      // At startup the file system stays in the map and can still be resolved, and the stored
      // exception travels with its factory. Outside startup the caller gets a bad request and
      // nothing is stored.
      if (startup) {
        errorMessage = errorMessage + ". Please ask administrator to re-create the file system";
        CatalogException exception = new CatalogInternalServerErrorException(errorMessage, e);
        log.error(e, errorMessage);
        return new UsageAwareCatalogFileSystemFactory(
            fileSystemName,
            ownerId,
            new FaultyCatalogFileSystemFactory(exception));
      } else {
        throw new CatalogBadRequestException(errorMessage, e);
      }
    }
  }

  @PreDestroy
  public void stop() {
    lock.lock();
    try {
      // Each factory is closed before the map is cleared, so no closed factory remains reachable
      // after stop.
      for (UsageAwareCatalogFileSystemFactory factory : idToFactory.values()) {
        factory.close();
      }
      idToFactory.clear();
    } finally {
      lock.unlock();
    }
  }

  public void createFileSystem(
      AuthenticatedPrincipal currentPrincipal,
      FileSystemCreateRequest request)
      throws CatalogException {
    // Authorization runs before the name is validated, so an unauthorized caller gets the
    // authorization error even for an invalid name.
    authorizer.authorizeFileSystemCreate(currentPrincipal);

    // Step 2 - Prepare create attributes such as normalized name and validated type
    String name = VALIDATION_FILE_SYSTEM.normalizeObjectName(request.getFileSystemName());
    CatalogFileSystemType type = CatalogUtils.resolveFileSystemType(request.getType());

    // Step 3 - Lock
    lock.lock();
    try {
      // Step 4 - Create extension and check existance in db
      UUID id = UUID.randomUUID();
      // The factory is built before the store insert, so invalid properties fail before any row is
      // written. If the insert finds the name already taken, this freshly built factory is closed
      // to release its plugin resources.
      UsageAwareCatalogFileSystemFactory factory = createFileSystemFactory(name, Optional.of(currentPrincipal.id()), type, request.getProperties(), false);
      boolean created = fileSystemStore.createFileSystemIfNotExists(id, currentPrincipal.id(), name, request.getDescription(), type, request.getProperties());

      // Step 5 - Check if already existed
      if (!created) {
        factory.close();
        throw new CatalogFileSystemAlreadyExistsException(name);
      }

      // Step 6 - Save new factory in map
      idToFactory.put(id, factory);
    } finally {
      lock.unlock();
    }
  }

  public void updateFileSystem(
      AuthenticatedPrincipal currentPrincipal,
      String fileSystemName,
      FileSystemUpdateRequest request) {
    // Declared outside the try block so the catch block can close a factory that was built before
    // a later step failed.
    UsageAwareCatalogFileSystemFactory newFactory = null;

    // The name is normalized before the store lookup and the error messages, so they all use the
    // same form of the name.
    fileSystemName = VALIDATION_FILE_SYSTEM.normalizeObjectName(fileSystemName);

    // Step 2 - Lock
    lock.lock();
    try {
      // Step 3 - Check if current file system exist in db
      Optional<FileSystemDetails> details = fileSystemStore.fileSystemDetails(fileSystemName);
      if (details.isEmpty()) {
        throw new CatalogFileSystemDoesNotExistException(fileSystemName);
      }

      // Step 4 - Check alter privileges
      authorizer.authorizeFileSystemAlter(currentPrincipal, details.get().toSecurable());

      // Step 5 - If request contain nothing to change - return bad request
      if (request.getFileSystemName() == null &&
          request.getDescription() == null &&
          request.getUpdatedProperties() == null &&
          request.getRemovedProperties() == null) {
        throw new CatalogBadRequestException("Nothing to update");
      }

      // Step 6 - Prepare new values for update
      String newName = request.getFileSystemName() != null ?
          VALIDATION_FILE_SYSTEM.normalizeObjectName(request.getFileSystemName().getValue()) :
          fileSystemName;
      // A non-null wrapper replaces the description with its value. A null wrapper keeps the
      // stored description.
      String newDescription = request.getDescription() != null ?
          request.getDescription().getValue() :
          details.get().description();
      // The stored properties are merged with the updated and removed keys from the request. The
      // result is validated in the next step by building a factory from it.
      Map<String, String> newProperties = CatalogUtils.mergeProperties(
          details.get().properties(),
          request.getUpdatedProperties(),
          request.getRemovedProperties());

      // Step 7 - Validate new values by creating new in-memory factory
      newFactory = createFileSystemFactory(newName, details.get().ownerId(), details.get().type(), newProperties, false);

      // Step 8 - Update values in db
      boolean updated = fileSystemStore.updateFileSystemIfExists(details.get().id(), newName, newDescription, newProperties);

      // Step 9 - Check for update conflict
      if (!updated) {
        throw new CatalogFileSystemDoesNotExistException(fileSystemName);
      }

      // Step 10 - Replace previous factory by a new one
      UsageAwareCatalogFileSystemFactory oldFactory = idToFactory.put(details.get().id(), newFactory);
      // put returns the previous factory. It is closed only after the new one is in place, so
      // lookups never find the slot empty.
      if (oldFactory != null) {
        oldFactory.close();
      }
    } catch (Exception e) {
      // Any failure closes the newly built factory, whether it was a validation error, a store
      // error or an update that found no row. In the first two cases the previous factory stays in
      // the map.
      if (newFactory != null) {
        newFactory.close();
      }
      // The original exception is rethrown unchanged after cleanup.
      throw e;
    } finally {
      lock.unlock();
    }
  }

  public void deleteFileSystem(
      AuthenticatedPrincipal currentPrincipal,
      String fileSystemName) {
    fileSystemName = VALIDATION_FILE_SYSTEM.normalizeObjectName(fileSystemName);
    lock.lock();
    try {
      // The lookup by name supplies the id, and the delete below is keyed by both the id and the
      // name.
      Optional<FileSystemDetails> details = fileSystemStore.fileSystemDetails(fileSystemName);

      if (details.isEmpty()) {
        throw new CatalogFileSystemDoesNotExistException(fileSystemName);
      }

      authorizer.authorizeFileSystemDrop(currentPrincipal, details.get().toSecurable());

      UUID id = details.get().id();
      // A false result is reported the same way as a missing file system.
      boolean deleted = fileSystemStore.deleteFileSystemIfExists(id, fileSystemName);

      if (!deleted) {
        throw new CatalogFileSystemDoesNotExistException(fileSystemName);
      }

      // remove returns null when this node never loaded the id; in that case there is nothing to
      // close.
      UsageAwareCatalogFileSystemFactory oldFactory = idToFactory.remove(id);
      if (oldFactory != null) {
        oldFactory.close();
      }

      // Step - Drop file system privileges
      privilegeInternalService.clearPrivileges();
    } finally {
      lock.unlock();
    }
  }

  /**
   * Reads the store directly without the lock. Values of keys that the classifier marks as
   * redacted for this type are left out of the result.
   */
  public FileSystemInfo info(
      AuthenticatedPrincipal currentPrincipal,
      String fileSystemName) {
    fileSystemName = VALIDATION_FILE_SYSTEM.normalizeObjectName(fileSystemName);
    Optional<FileSystemDetails> details = fileSystemStore.fileSystemDetails(fileSystemName);
    if (details.isEmpty()) {
      throw new CatalogFileSystemDoesNotExistException(fileSystemName);
    }
    authorizer.authorizeFileSystemDescribe(currentPrincipal, details.get().toSecurable());
    return details.get().toInfo(fileSystemPropertyClassifier);
  }

  public FileSystemListResponse listFileSystems(AuthenticatedPrincipal currentPrincipal, ResultPage page) {
    AuthorizerFileSystemPredicate authorizerPredicate = authorizer.authorizeFileSystemList(currentPrincipal);
    // The authorizer's predicate is applied to the securable of each stored row while the store
    // builds the page.
    return fileSystemStore.listFileSystems(page, fileSystemPropertyClassifier, details -> authorizerPredicate.test(details.toSecurable()));
  }

  /**
   * The file system is resolved from the in-memory map, not the store, so one that is stored but
   * not loaded on this node is reported as missing. The check passes only if creating and closing
   * a file system for the caller succeeds. Any failure becomes a check exception holding
   * e.toString(). The session is always closed.
   */
  public FileSystemCheckResponse check(
      AuthenticatedPrincipal currentPrincipal,
      String fileSystemName) {
    String normalizedFileSystemName = VALIDATION_FILE_SYSTEM.normalizeObjectName(fileSystemName);
    FileSystemInternalSecurable fileSystemSecurable = resolveSecurable(normalizedFileSystemName);
    authorizer.authorizeFileSystemCheck(currentPrincipal, fileSystemSecurable);
    try (FileSystemSession session = createCatalogSession(fileSystemSecurable.fileSystem().id())) {
      // The created file system is not used; creating and closing it is the whole check.
      // Exceptions from either step reach the catch block.
      try (CatalogFileSystem ignore = session.resource().create(currentPrincipal.name(), Map.of())) {
      } catch (Exception e) {
        throw new CatalogFileSystemCheckException(normalizedFileSystemName, e.toString());
      }
    }
    return new FileSystemCheckResponse(true);
  }

  /**
   * Returns false when the new owner already owns the file system, and true after the owner has
   * been changed. The file system must also be loaded on this node, otherwise it is reported as
   * missing.
   */
  public boolean grantOwnership(
      AuthenticatedPrincipal currentPrincipal,
      String fileSystemName,
      AuthenticatedPrincipal newOwnerPrincipal) {
    fileSystemName = VALIDATION_FILE_SYSTEM.normalizeObjectName(fileSystemName);

    // Step 2 - Lock
    lock.lock();
    try {
      // Step 3 - Check if current file system exist in db
      Optional<FileSystemDetails> details = fileSystemStore.fileSystemDetails(fileSystemName);
      if (details.isEmpty()) {
        throw new CatalogFileSystemDoesNotExistException(fileSystemName);
      }

      // Step 4 - Check if factory in memory exist, if this file system exist globally but has not been initialized
      // on this node
      UsageAwareCatalogFileSystemFactory oldFactory = idToFactory.get(details.get().id());
      if (oldFactory == null) {
        throw new CatalogFileSystemDoesNotExistException(fileSystemName);
      }

      // Step 5 - Check grant ownership privileges
      authorizer.authorizeGrantOwnership(currentPrincipal, details.get().toSecurable());

      // Step 6 - Check that file system owner is not equal to grant principal
      if (details.get().ownerId().equals(Optional.of(newOwnerPrincipal.id()))) {
        // Returns early without writing to the store or replacing the factory.
        return false;
      }

      // Step 7 - Update values in db
      boolean updated = fileSystemStore.updateOwner(details.get().id(), newOwnerPrincipal.id());

      // Step 8 - Check for update conflict
      if (!updated) {
        throw new CatalogFileSystemDoesNotExistException(fileSystemName);
      }

      // Step 9 - Replace previous factory by a new one with new owner
      UsageAwareCatalogFileSystemFactory newFactory = createFileSystemFactory(oldFactory.name(), Optional.of(newOwnerPrincipal.id()),
          details.get().type(), details.get().properties(), false);
      // The factory is rebuilt because it carries the owner id that resolveSecurable reads. The
      // new factory is put into the map before the old one is closed.
      idToFactory.put(details.get().id(), newFactory);
      oldFactory.close();

      // Step 10 - Return successful result
      return true;
    } finally {
      lock.unlock();
    }
  }

  /**
   * Scans the map for the first factory whose name equals the normalized name, so the cost grows
   * with the number of file systems. The owner comes from the factory in memory, not from the
   * store.
   */
  public FileSystemInternalSecurable resolveSecurable(String fileSystemName) {
    fileSystemName = VALIDATION_FILE_SYSTEM.normalizeObjectName(fileSystemName); // normalize file system name
    for (Map.Entry<UUID, UsageAwareCatalogFileSystemFactory> entry : idToFactory.entrySet()) {
      if (fileSystemName.equals(entry.getValue().name())) {
        return new FileSystemInternalSecurable(
            new SecurableItem(
                entry.getKey(),
                entry.getValue().getOwnerId(),
                fileSystemName));
      }
    }
    throw new CatalogFileSystemDoesNotExistException(fileSystemName);
  }

  /**
   * A missing id is treated as an internal inconsistency, a catalog pointing at an unknown file
   * system, not as a client error.
   */
  public String fileSystemName(UUID fileSystemId) {
    UsageAwareCatalogFileSystemFactory factory = idToFactory.get(fileSystemId);
    if (factory == null) {
      throw new CatalogInternalServerErrorException("File system referenced by catalog does not exist");
    }
    return factory.name();
  }

  /**
   * Callers in this class close the returned session with try-with-resources.
   */
  public FileSystemSession createCatalogSession(UUID fileSystemId) {
    UsageAwareCatalogFileSystemFactory factory = idToFactory.get(fileSystemId);
    if (factory == null) {
      throw new CatalogInternalServerErrorException("File system referenced by catalog does not exist");
    }
    return new FileSystemSession(factory);
  }

  /**
   * A null or empty location returns an empty Optional with no plugin call. Otherwise the location
   * is normalized and checked by the plugin. Any error text from the plugin becomes a bad request.
   * On success the normalized location is returned.
   */
  public Optional<String> checkCatalogLocation(UUID fileSystemId, String location) {
    if (location == null || location.isEmpty()) {
      return Optional.empty();
    }
    location = CatalogUtils.normalizeNotEmpty(location, "File system location cannot be empty");
    try (FileSystemSession session = createCatalogSession(fileSystemId)) {
      Optional<String> error = session.resource().isLocationValid(location);
      if (error.isPresent()) {
        throw new CatalogBadRequestException(error.get());
      }
    }
    return Optional.of(location);
  }
}
