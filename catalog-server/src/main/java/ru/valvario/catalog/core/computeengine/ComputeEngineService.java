/*
 * Keeps a map of running compute engines by id, matching the engine records in the store, and
 * serves create, update, ownership, list, describe, check, delete and session requests behind the
 * authorizer. initialize must run first: it registers the built-in local provider, builds the
 * property classifier from each provider's redacted keys and starts every stored engine. stop
 * closes them. Every change takes one lock, builds the new engine first, writes the store, and
 * only on success swaps the map entry, closing whichever engine is thrown away. Sessions and name
 * lookups read the map; list and describe read the store.
 */
package ru.valvario.catalog.core.computeengine;

import com.google.inject.Inject;

import io.airlift.log.Logger;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Predicate;
import java.util.function.Supplier;

import ru.valvario.catalog.CatalogObjectNameValidation;
import ru.valvario.catalog.CatalogUtils;
import ru.valvario.catalog.config.CatalogMaintenanceConfig;
import ru.valvario.catalog.core.principal.AuthenticatedPrincipal;
import ru.valvario.catalog.core.security.authorization.Authorizer;
import ru.valvario.catalog.core.security.authorization.PrivilegeInternalService;
import ru.valvario.catalog.core.security.authorization.predicate.AuthorizerComputeEnginePredicate;
import ru.valvario.catalog.plugin.CatalogPluginContextProvider;
import ru.valvario.catalog.plugin.CatalogPluginRegistry;
import ru.valvario.catalog.plugin.ExtensionPropertyClassifier;
import ru.valvario.catalog.spi.client.ResultPage;
import ru.valvario.catalog.spi.computeengine.CatalogComputeEngine;
import ru.valvario.catalog.spi.computeengine.CatalogComputeEngineProvider;
import ru.valvario.catalog.spi.computeengine.CatalogComputeEngineType;
import ru.valvario.catalog.spi.exception.CatalogBadRequestException;
import ru.valvario.catalog.spi.exception.CatalogComputeEngineAlreadyExistsException;
import ru.valvario.catalog.spi.exception.CatalogComputeEngineCheckException;
import ru.valvario.catalog.spi.exception.CatalogComputeEngineDoesNotExistException;
import ru.valvario.catalog.spi.exception.CatalogException;
import ru.valvario.catalog.spi.exception.CatalogInternalServerErrorException;
import ru.valvario.catalog.spi.model.ComputeEngineCheckResponse;
import ru.valvario.catalog.spi.model.ComputeEngineCreateRequest;
import ru.valvario.catalog.spi.model.ComputeEngineInfo;
import ru.valvario.catalog.spi.model.ComputeEngineListResponse;
import ru.valvario.catalog.spi.model.ComputeEngineOperationMetadata;
import ru.valvario.catalog.spi.model.ComputeEngineUpdateRequest;
import ru.valvario.catalog.store.ComputeEngineStore;

import static java.lang.String.format;
import static java.util.Objects.requireNonNull;

public class ComputeEngineService
{
    private static final Logger log = Logger.get(ComputeEngineService.class);

    /**
     * Name of the built-in engine, checked by isInternalEngine: an engine with this name can be
     * neither renamed nor deleted.
     */
    public static final String INTERNAL_ENGINE_NAME = "local";

    private final Authorizer authorizer;
    private final ComputeEngineStore store;
    private final CatalogMaintenanceConfig maintenanceConfig;
    private final InternalComputeEngineProvider internalEngineProvider;
    private final CatalogPluginRegistry pluginRegistry;
    private final CatalogPluginContextProvider pluginContextProvider;

    /**
     * Guards initialize so that a second call returns at once, without registering the provider or
     * loading engines again.
     */
    private final AtomicBoolean initialized = new AtomicBoolean();
    /**
     * Serializes every change so that the store write and the map swap happen as one step; session
     * and name lookups read enginesById without taking it.
     */
    private final Lock lock = new ReentrantLock();
    /**
     * Running engine wrappers keyed by engine id; a concurrent map because sessions read it
     * without the lock while changes replace entries.
     */
    private final ConcurrentHashMap<UUID, UsageAwareComputeEngine> enginesById = new ConcurrentHashMap<>();
    private final PrivilegeInternalService privilegeInternalService;

    /**
     * Volatile because initialize assigns it once and listEngines and getEngineInfo read it later
     * from other threads without the lock.
     */
    private volatile ExtensionPropertyClassifier<CatalogComputeEngineType> enginePropertyClassifier;

    @Inject
    public ComputeEngineService(
            Authorizer authorizer,
            ComputeEngineStore store,
            CatalogMaintenanceConfig maintenanceConfig,
            InternalComputeEngineProvider internalEngineProvider,
            CatalogPluginRegistry pluginRegistry,
            CatalogPluginContextProvider pluginContextProvider,
            PrivilegeInternalService privilegeInternalService)
    {
        this.authorizer = requireNonNull(authorizer, "authorizer");
        this.store = requireNonNull(store, "store");
        this.maintenanceConfig = maintenanceConfig;
        this.internalEngineProvider = internalEngineProvider;
        this.pluginRegistry = requireNonNull(pluginRegistry, "pluginRegistry");
        this.pluginContextProvider = requireNonNull(pluginContextProvider, "pluginContextProvider");
        this.privilegeInternalService = requireNonNull(privilegeInternalService, "privilegeInternalService");
    }

    @PostConstruct
    public void initialize()
    {
        // compareAndSet lets only the first caller through.
        if (!this.initialized.compareAndSet(false, true)) {
            return;
        }
        // The local provider is registered before the classifier loop and before stored engines
        // are loaded, so the LOCAL type gets its redacted keys and stored local engines find a
        // provider.
        this.pluginRegistry.addCatalogComputeEngineProvider(this.internalEngineProvider);

        ExtensionPropertyClassifier.Builder<CatalogComputeEngineType> enginePropertyClassifierBuilder = new ExtensionPropertyClassifier.Builder<>(CatalogComputeEngineType.class);

        // Types with no registered provider add no redacted keys to the classifier.
        for (final CatalogComputeEngineType type : CatalogComputeEngineType.values()) {
            final Optional<CatalogComputeEngineProvider> provider = this.pluginRegistry.getCatalogComputeEngineProvider(type);
            if (provider.isPresent()) {
                enginePropertyClassifierBuilder.add(type, provider.get().redactedPropertyKeys());
            }
        }
        this.enginePropertyClassifier = enginePropertyClassifierBuilder.build();

        this.lock.lock();
        try {
            // Stored engines start with startup=true, so a plugin that fails to build one yields a
            // failing placeholder rather than stopping startup; a type with no provider still
            // throws from createEngine and aborts initialize.
            for (final ComputeEngineDetails computeEngineDetails : this.store.engineAllDetails()) {
                final UsageAwareComputeEngine engine = createEngine(
                        computeEngineDetails.id(),
                        computeEngineDetails.name(),
                        computeEngineDetails.type(),
                        computeEngineDetails.properties(),
                        computeEngineDetails.ownerId(),
                        true);

                // The store's id becomes the map key, so later changes and createSession(UUID)
                // find the same entry.
                this.enginesById.put(computeEngineDetails.id(), engine);
            }
        } finally {
            this.lock.unlock();
        }
    }

    @PreDestroy
    public void stop()
    {
        // Closing under the lock stops a concurrent change from adding an engine to the map after
        // the loop has passed it.
        this.lock.lock();
        try {
            for (final UsageAwareComputeEngine engine : enginesById.values()) {
                engine.close();
            }
            this.enginesById.clear();
        }
        finally {
            this.lock.unlock();
        }
    }

    public ComputeEngineCheckResponse checkEngine(AuthenticatedPrincipal currentPrincipal, String computeEngineName)
    {
        // Normalized before the lookup because names in the map come from normalized request names
        // or from the store.
        computeEngineName = CatalogObjectNameValidation.VALIDATION_COMPUTE_ENGINE.normalizeObjectName(computeEngineName);

        // The session is opened before authorization because the securable is built from the
        // running engine; try-with-resources closes it on every path, including a denied
        // authorization.
        final ComputeEngineSession session = this.createSession(computeEngineName);

        try (session) {
            this.authorizer.authorizeComputeEngineCheck(currentPrincipal, session.toSecurable());

            // Any exception from the engine's check, including a placeholder's stored error, is
            // turned into CatalogComputeEngineCheckException with e.toString() as its detail.
            try {
                return new ComputeEngineCheckResponse(session.resource().check());
            }
            catch (Exception e) {
                throw new CatalogComputeEngineCheckException(computeEngineName, e.toString());
            }
        }
    }

    public void createEngine(AuthenticatedPrincipal currentPrincipal, ComputeEngineCreateRequest request)
    {
        // Authorization runs before name validation, so a caller without create rights is refused
        // even when the name is invalid.
        this.authorizer.authorizeComputeEngineCreate(currentPrincipal);

        final String name = CatalogObjectNameValidation.VALIDATION_COMPUTE_ENGINE.normalizeObjectName(request.getComputeEngineName());

        final CatalogComputeEngineType type = CatalogUtils.resolveComputeEngineType(request.getType());
        // LOCAL engines exist only through the built-in provider; a request for that type is
        // always rejected.
        if (type == CatalogComputeEngineType.LOCAL) {
            throw new CatalogBadRequestException(format("Engine of type \"%s\" cannot be created", CatalogComputeEngineType.LOCAL.name()));
        }

        // The id is made up front so the same value keys the running engine and the store row.
        final UUID id = UUID.randomUUID();
        this.lock.lock();
        try {
            // The engine is built before any store write, so a plugin that rejects the properties
            // throws CatalogBadRequestException and nothing is stored.
            final UsageAwareComputeEngine newEngine = createEngine(id, name, type, request.getProperties(), Optional.of(currentPrincipal.id()), false);

            // createEngineIfNotExists returns false when the name is taken; the helper then closes
            // the unused engine and the call fails with already-exists.
            if (!updateStoreAndEngineMap(
                        id,
                        newEngine,
                        () -> this.store.createEngineIfNotExists(
                                id,
                                name,
                                request.getDescription(),
                                type,
                                request.getProperties(),
                                currentPrincipal.id())
            )) {
                throw new CatalogComputeEngineAlreadyExistsException(name);
            }
        }
        finally {
            this.lock.unlock();
        }
    }

    public void updateEngine(AuthenticatedPrincipal currentPrincipal, String computeEngineName, ComputeEngineUpdateRequest request)
    {
        // Only a request with all four fields null is refused; fields present with empty values
        // pass this check.
        if (request.getNewEngineName() == null && request.getDescription() == null && request.getUpdatedProperties() == null && request.getRemovedProperties() == null) {
            throw new CatalogBadRequestException("Nothing to update");
        }

        computeEngineName = CatalogObjectNameValidation.VALIDATION_COMPUTE_ENGINE.normalizeObjectName(computeEngineName);

        // Renaming the local engine is refused, but its description and properties can still
        // change.
        if (request.getNewEngineName() != null && isInternalEngine(computeEngineName)) {
            throw new CatalogBadRequestException(format("Engine name \"%s\" cannot be changed", computeEngineName));
        }

        this.lock.lock();
        try {
            // The current record is read from the store under the lock, so the property merge
            // starts from the latest stored state.
            final ComputeEngineDetails currentDetails = engineDetailsFromStore(computeEngineName);

            this.authorizer.authorizeComputeEngineAlter(currentPrincipal, currentDetails.toSecurable());

            final UUID id = currentDetails.id();
            // A new name is normalized like every other; without one, the current normalized name
            // is kept.
            final String newName = request.getNewEngineName() != null ? CatalogObjectNameValidation.VALIDATION_COMPUTE_ENGINE.normalizeObjectName(request.getNewEngineName().getValue()) : computeEngineName;
            final String newDescription = request.getDescription() != null ? request.getDescription().getValue() : currentDetails.description();

            // mergeProperties applies the updated and removed keys to the stored properties; the
            // result feeds both the new engine and the store write.
            Map<String, String> newProperties = CatalogUtils.mergeProperties(currentDetails.properties(), request.getUpdatedProperties(), request.getRemovedProperties());

            // The replacement keeps the stored type and owner and is built before the store write,
            // so a configuration the plugin rejects leaves both the store and the running engine
            // unchanged.
            final UsageAwareComputeEngine newEngine = createEngine(id, newName, currentDetails.type(), newProperties, currentDetails.ownerId(), false);

            // updateEngineIfExists returns false if the row vanished after the read above; the new
            // engine is then closed and does-not-exist is thrown.
            if (!updateStoreAndEngineMap(id, newEngine, () -> this.store.updateEngineIfExists(id, newName, newDescription, newProperties))) {
                throw new CatalogComputeEngineDoesNotExistException(computeEngineName);
            }
        }
        finally {
            this.lock.unlock();
        }
    }

    public boolean grantOwnership(AuthenticatedPrincipal currentPrincipal, String computeEngineName, AuthenticatedPrincipal newOwnerPrincipal)
    {
        computeEngineName = CatalogObjectNameValidation.VALIDATION_COMPUTE_ENGINE.normalizeObjectName(computeEngineName);

        this.lock.lock();
        try {
            final ComputeEngineDetails details = engineDetailsFromStore(computeEngineName);

            this.authorizer.authorizeGrantOwnership(currentPrincipal, details.toSecurable());

            // When the new owner already owns the engine, nothing changes and false is returned;
            // for example a stored owner Optional.of(X) and a new owner X. A stored empty owner
            // never matches.
            if (details.ownerId().equals(Optional.of(newOwnerPrincipal.id()))) {
                return false;
            }

            // The engine is rebuilt even though only the owner changes, because the running
            // wrapper carries the owner id that sessions put into their securables.
            final UsageAwareComputeEngine newEngine = createEngine(details.id(), details.name(), details.type(), details.properties(), Optional.of(newOwnerPrincipal.id()), false);

            if (!updateStoreAndEngineMap(details.id(), newEngine, () -> this.store.updateOwner(details.id(), newOwnerPrincipal.id()))) {
                throw new CatalogComputeEngineDoesNotExistException(computeEngineName);
            }

            return true;
        }
        finally {
            this.lock.unlock();
        }
    }

    public ComputeEngineListResponse listEngines(AuthenticatedPrincipal currentPrincipal, ResultPage page)
    {
        // The authorizer returns a per-record predicate that is handed to the store, so filtering
        // happens within the store's paging rather than after a page is built.
        final AuthorizerComputeEnginePredicate authorizerPredicate = this.authorizer.authorizeComputeEngineList(currentPrincipal);
        final Predicate<ComputeEngineDetails> predicate = d -> authorizerPredicate.test(d.toSecurable());
        // Operations are looked up per record from the provider of its type; the classifier goes
        // along so the store can tell the redacted property keys apart.
        return this.store.listEngines(page, this.enginePropertyClassifier, predicate, details -> this.supportedOperations(details.type()));
    }

    public ComputeEngineInfo getEngineInfo(AuthenticatedPrincipal currentPrincipal, String computeEngineName)
    {
        computeEngineName = CatalogObjectNameValidation.VALIDATION_COMPUTE_ENGINE.normalizeObjectName(computeEngineName);

        // Details come from the store, not the running map, so describe works the same for engines
        // that failed to start.
        final ComputeEngineDetails details = engineDetailsFromStore(computeEngineName);

        this.authorizer.authorizeComputeEngineDescribe(currentPrincipal, details.toSecurable());

        return details.info(this.enginePropertyClassifier, this.supportedOperations(details.type()));
    }

    private List<ComputeEngineOperationMetadata> supportedOperations(CatalogComputeEngineType engineType)
    {
        // A type with no registered provider reports an empty operation list instead of failing.
        return this.pluginRegistry.getCatalogComputeEngineProvider(engineType).map(CatalogComputeEngineProvider::supportedOperations).orElse(List.of());
    }

    public void deleteEngine(AuthenticatedPrincipal currentPrincipal, String computeEngineName)
    {
        computeEngineName = CatalogObjectNameValidation.VALIDATION_COMPUTE_ENGINE.normalizeObjectName(computeEngineName);

        // Deleting the local engine is always refused, before any lock or store access.
        if (isInternalEngine(computeEngineName)) {
            throw new CatalogBadRequestException(format("Engine \"%s\" cannot be deleted", computeEngineName));
        }

        final UsageAwareComputeEngine removedEngine;
        this.lock.lock();
        try {
            final ComputeEngineDetails details = engineDetailsFromStore(computeEngineName);
            this.authorizer.authorizeComputeEngineDrop(currentPrincipal, details.toSecurable());
            // deleteEngineIfExists returns false if the row vanished after the read above.
            if (!this.store.deleteEngineIfExists(details.id())) {
                throw new CatalogComputeEngineDoesNotExistException(computeEngineName);
            }

            // The map entry is removed under the lock, but the wrapper is closed after the unlock
            // so closing never holds up other changes.
            removedEngine = this.enginesById.remove(details.id());
        }
        finally {
            this.lock.unlock();
        }
        if (removedEngine != null) {
            removedEngine.close();
        }
        // Reached only after a successful delete, since every failure above throws.
        privilegeInternalService.clearPrivileges();
    }

    /**
     * No normalization here, so callers must pass a normalized name; the lookup uses the running
     * map, not the store.
     */
    public ComputeEngineSession createSession(String computeEngineName)
    {
        final UsageAwareComputeEngine engine = engineByName(computeEngineName);

        if (engine == null) {
            throw new CatalogComputeEngineDoesNotExistException(computeEngineName);
        }

        return new ComputeEngineSession(engine);
    }

    public Optional<ComputeEngineSession> createSession(UUID engineId)
    {
        // Unlike the name overload, an unknown id gives an empty Optional instead of an exception.
        final UsageAwareComputeEngine engine = this.enginesById.get(engineId);

        if (engine == null) {
            return Optional.empty();
        }

        return Optional.of(new ComputeEngineSession(engine));
    }

    /**
     * Resolves a normalized engine name to the id of the running engine, or throws when no engine
     * has that name.
     */
    public UUID engineId(String computeEngineName)
    {
        final UsageAwareComputeEngine engine = engineByName(computeEngineName);

        if (engine == null) {
            throw new CatalogComputeEngineDoesNotExistException(computeEngineName);
        }

        return engine.engineId();
    }

    private ComputeEngineDetails engineDetailsFromStore(String computeEngineName)
    {
        // A missing record becomes CatalogComputeEngineDoesNotExistException carrying the name
        // that was asked for.
        return this.store.engineDetails(computeEngineName).orElseThrow(() -> new CatalogComputeEngineDoesNotExistException(computeEngineName));
    }

    /**
     * Scans every running engine and returns the first whose name matches exactly, or null when
     * none does.
     */
    private UsageAwareComputeEngine engineByName(String computeEngineName)
    {
        for (UsageAwareComputeEngine engine : this.enginesById.values()) {
            if (computeEngineName.equals(engine.name())) {
                return engine;
            }
        }

        return null;
    }

    /**
     * The supplier performs the store write and reports whether it applied. On true the new engine
     * replaces the map entry and the old one is closed; on false or an exception the new engine is
     * closed so it never stays open unused. Exceptions are rethrown unchanged.
     */
    private boolean updateStoreAndEngineMap(UUID id, UsageAwareComputeEngine newEngine, Supplier<Boolean> update)
    {
        try {
            boolean storeUpdated = update.get();

            if (!storeUpdated) {
                newEngine.close();
            }
            else {
                // put returns the earlier wrapper for this id, or null on create, when there is
                // nothing to close.
                final UsageAwareComputeEngine old = this.enginesById.put(id, newEngine);
                if (old != null) {
                    old.close();
                }
            }
            return storeUpdated;
        }
        catch (Exception e) {
            newEngine.close();
            throw e;
        }
    }

    private UsageAwareComputeEngine createEngine(UUID engineId, String name, CatalogComputeEngineType type, Map<String, String> properties, Optional<UUID> engineOwnerId, boolean startup)
    {
        // A type with no provider throws an internal error even at startup, because startup=true
        // only covers failures inside the try block.
        final Optional<CatalogComputeEngineProvider> provider = this.pluginRegistry.getCatalogComputeEngineProvider(type);

        if (provider.isEmpty()) {
            throw new CatalogInternalServerErrorException(format("No plugin for %s compute engine \"%s\"", type, name));
        }

        final CatalogComputeEngine engine;
        try {
            // The properties are copied so that defaults can be added without changing the
            // caller's map; null properties start as an empty map.
            Map<String, String> engineProperties = properties != null
                    ? new HashMap<>(properties)
                    : new HashMap<>();
            // Spark engines get the maintenance image and home from the server configuration only
            // when the request lacks those keys and the setting is not null; values from the
            // request take precedence.
            if (type == CatalogComputeEngineType.SPARK) {
                Optional.ofNullable(this.maintenanceConfig.getMaintenanceEngineSparkImage()).ifPresent(value -> engineProperties.putIfAbsent("maintenance.engine.spark.image", value));
                Optional.ofNullable(this.maintenanceConfig.getMaintenanceEngineSparkHome()).ifPresent(value -> engineProperties.putIfAbsent("maintenance.engine.spark.home", value));
            }

            engine = provider.get().createComputeEngine(pluginContextProvider.get(), engineProperties);
        }
        catch (Exception e) {
            String errorMessage;

            // A bad-request error from the plugin keeps its original message; other errors are
            // wrapped with type and name, for example SPARK engine "etl" failed to start: timeout.
            if (e instanceof CatalogBadRequestException catalogBadRequestException) {
                errorMessage = catalogBadRequestException.getOriginalMessage();
            }
            else {
                errorMessage = format("%s engine \"%s\" failed to start: %s", type, name, e.getMessage());
            }

            // Outside startup the failure goes back to the caller as a bad request before any
            // store write.
            if (!startup) {
                throw new CatalogBadRequestException(errorMessage, e);
            }
            else {
                errorMessage += ". Please ask administrator to re-create the compute engine";

                // At startup a broken engine is kept as a placeholder that reports the failure on use
                final CatalogException exception = new CatalogInternalServerErrorException(errorMessage, e);
                log.error(e, errorMessage);
                // The placeholder keeps the real id, name and owner, so it stays in the map and
                // each use reports the startup failure.
                return new UsageAwareComputeEngine(new FaultyComputeEngine(exception), name, engineId, engineOwnerId);
            }
        }

        return new UsageAwareComputeEngine(engine, name, engineId, engineOwnerId);
    }

    private static boolean isInternalEngine(String computeEngineName)
    {
        return INTERNAL_ENGINE_NAME.equals(computeEngineName);
    }
}
