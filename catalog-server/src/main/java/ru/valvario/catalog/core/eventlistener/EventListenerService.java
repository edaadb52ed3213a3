/*
 * Manages event listener definitions. Each create, update, delete or ownership change is
 * authorized, written to EventListenerStore, and mirrored in the shared
 * CatalogEventListenerManager, so the running instances follow the stored rows. initialize runs
 * once after construction and starts a listener for each stored row. stop publishes a SHUTDOWN
 * lifecycle event and then shuts every registered listener down. Mutations and lifecycle steps
 * hold one ReentrantLock so that store writes and registry swaps do not interleave, while get and
 * list do not take it.
 */
package ru.valvario.catalog.core.eventlistener;

import com.google.common.annotations.VisibleForTesting;
import com.google.inject.Inject;

import io.airlift.log.Logger;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import ru.valvario.catalog.CatalogObjectNameValidation;
import ru.valvario.catalog.core.PageData;
import ru.valvario.catalog.core.principal.AuthenticatedPrincipal;
import ru.valvario.catalog.core.security.authorization.Authorizer;
import ru.valvario.catalog.core.security.authorization.PrivilegeInternalService;
import ru.valvario.catalog.core.security.authorization.predicate.AuthorizerEventListenerPredicate;
import ru.valvario.catalog.plugin.CatalogPluginContextProvider;
import ru.valvario.catalog.plugin.CatalogPluginRegistry;
import ru.valvario.catalog.plugin.PluginPropertyClassifier;
import ru.valvario.catalog.spi.client.ResultPage;
import ru.valvario.catalog.spi.eventlistener.CatalogEventListener;
import ru.valvario.catalog.spi.eventlistener.CatalogEventListenerProvider;
import ru.valvario.catalog.spi.eventlistener.CatalogServerLifecycleEvent;
import ru.valvario.catalog.spi.exception.CatalogBadRequestException;
import ru.valvario.catalog.spi.exception.CatalogEventListenerAlreadyExistsException;
import ru.valvario.catalog.spi.exception.CatalogEventListenerDoesNotExistException;
import ru.valvario.catalog.spi.model.EventListenerCreateRequest;
import ru.valvario.catalog.spi.model.EventListenerInfo;
import ru.valvario.catalog.spi.model.EventListenerListResponse;
import ru.valvario.catalog.spi.model.EventListenerUpdateRequest;
import ru.valvario.catalog.spi.model.UpdateResponse;
import ru.valvario.catalog.store.EventListenerStore;

import static java.lang.String.format;
import static java.util.Objects.requireNonNull;
import static ru.valvario.catalog.CatalogUtils.mergeProperties;
import static ru.valvario.catalog.CatalogUtils.normalizeNotEmpty;

public class EventListenerService {
    private static final Logger log = Logger.get(EventListenerService.class);

    private final Authorizer authorizer;
    private final EventListenerStore store;
    private final CatalogPluginRegistry pluginRegistry;
    private final CatalogEventListenerManager eventListenerManager;
    private final CatalogPluginContextProvider pluginContextProvider;

    /**
     * Makes initialize run its body at most once.
     */
    private final AtomicBoolean initialized = new AtomicBoolean();
    /**
     * Serializes store writes together with the matching registry changes made through this
     * service instance.
     */
    private final Lock lock = new ReentrantLock();

    private final PrivilegeInternalService privilegeInternalService;

    @Inject
    public EventListenerService(Authorizer authorizer,
                            EventListenerStore store,
                            CatalogPluginRegistry pluginRegistry,
                            CatalogPluginContextProvider pluginContextProvider,
                            CatalogEventListenerManager eventListenerManager,
                            PrivilegeInternalService privilegeInternalService)
    {
        this.authorizer = requireNonNull(authorizer, "authorizer");
        this.store = requireNonNull(store, "store");
        this.pluginRegistry = requireNonNull(pluginRegistry, "pluginRegistry");
        this.eventListenerManager = requireNonNull(eventListenerManager, "eventListenerManager");
        this.pluginContextProvider = requireNonNull(pluginContextProvider, "pluginContextProvider");
        this.privilegeInternalService = requireNonNull(privilegeInternalService, "privilegeInternalService");
    }

    @PostConstruct
    public void initialize() {
        // compareAndSet lets only the first caller through, even when two threads call at once.
        // The flag is set before loading, so later calls return at once even if this load threw.
        if (!initialized.compareAndSet(false, true)) {
            return;
        }
        lock.lock();
        try {
            // ResultPage.ALL together with an always-true filter loads every stored row in a
            // single page.
            PageData<EventListenerDetails> page = store.list(ResultPage.ALL, d -> true);
            for (EventListenerDetails details : page.pageData()) {
                try {
                    CatalogEventListener eventListener = createListener(details);
                    eventListenerManager.addOrUpdateEventListener(details.id(), eventListener);
                } catch (Exception e) {
                    log.error(e, "Failed to start listener '%s' of type '%s: it will be inactive", details.name(), details.type());
                }
            }
        } finally {
            lock.unlock();
        }
    }

    @PreDestroy
    public void stop() {
        lock.lock();
        try {
            // This is published before any shutdown, so every listener that is still registered
            // receives SHUTDOWN.
            eventListenerManager.serverLifecycleEvent(new CatalogServerLifecycleEvent(
                            Instant.now(),
                            CatalogServerLifecycleEvent.EventType.SHUTDOWN));
            // Listeners are shut down but stay in the manager's map.
            for (CatalogEventListener listener : eventListenerManager.getEventListeners()) {
                shutdownQuietly(listener);
            }
        } finally {
            lock.unlock();
        }
    }

    public void createEventListener(AuthenticatedPrincipal principal, EventListenerCreateRequest request) {
        this.authorizer.authorizeEventListenerCreate(principal);

        String name = CatalogObjectNameValidation.VALIDATION_EVENT_LISTENER.normalizeObjectName(request.getEventListenerName());
        String type = normalizeNotEmpty(request.getType(), "Event listener type cannot be empty");

        // An unknown type is rejected before the lock is taken and before any instance is built.
        Optional<CatalogEventListenerProvider> provider = pluginRegistry.getCatalogEventListenerProvider(type);
        if (provider.isEmpty()) {
            throw new CatalogBadRequestException(format("Unsupported event listener type \"%s\"", type));
        }

        // Null properties become an empty mutable map. The same map is handed to the provider and
        // to the store.
        Map<String, String> properties = request.getProperties() != null ? new HashMap<>(request.getProperties()) : new HashMap<>();

        lock.lock();
        try {
            // A fresh random id is made for each attempt. The store enforces name uniqueness
            // through createIfNotExists; the id does not.
            UUID id = UUID.randomUUID();
            // The listener is built before the row is written, so if the provider rejects the
            // properties the request fails and nothing is stored.
            CatalogEventListener listener = provider.get()
                    .create(pluginContextProvider.get(), properties);

            boolean created = store.createIfNotExists(
                    id,
                    name,
                    type,
                    request.getDescription(),
                    properties,
                    principal.id());
            // A false result means the name is taken. The new instance is shut down before the
            // throw, so it is not left running without a registration.
            if (!created) {
                shutdownQuietly(listener);
                throw new CatalogEventListenerAlreadyExistsException(name);
            }

            // The listener is registered only after the store has accepted the row.
            eventListenerManager.addOrUpdateEventListener(id, listener);
        } finally {
            lock.unlock();
        }
    }

    public UpdateResponse updateEventListener(AuthenticatedPrincipal principal, String listenerName, EventListenerUpdateRequest request) {
        // A request whose four fields are all null is rejected here. If fields are present but
        // change nothing, the call returns false further down instead.
        if (request.getNewEventListenerName() == null
                && request.getDescription() == null
                && request.getUpdatedProperties() == null
                && request.getRemovedProperties() == null)
        {
            throw new CatalogBadRequestException("Nothing to update");
        }

        listenerName = CatalogObjectNameValidation.VALIDATION_EVENT_LISTENER.normalizeObjectName(listenerName);

        lock.lock();
        try {
            // The lookup happens inside the lock, so another call through this service cannot
            // rename or delete the row between this read and the write below.
            EventListenerDetails details = resolveDetails(listenerName);
            this.authorizer.authorizeEventListenerAlter(principal, details.toSecurable());

            String newName = request.getNewEventListenerName() != null ?
                    CatalogObjectNameValidation.VALIDATION_EVENT_LISTENER.normalizeObjectName(request.getNewEventListenerName().getValue()) :
                    listenerName;

            String newDescription = request.getDescription() != null ? request.getDescription().getValue() : details.description();
            // Combines the stored properties with the updated and removed sets from the request.
            Map<String, String> newProperties = mergeProperties(details.properties(), request.getUpdatedProperties(), request.getRemovedProperties());

            // When name, description and properties all match the stored values, the method
            // returns false without building a listener or touching the store. Renaming a listener
            // to its current name with nothing else changed is one such case.
            if (details.name().equals(newName)
                    && Objects.equals(details.description(), newDescription)
                    && Objects.equals(details.properties(), newProperties))
            {
                return new UpdateResponse(false);
            }

            // The type cannot be changed, so the provider is looked up by the stored type. The
            // lookup fails if that plugin is no longer registered.
            Optional<CatalogEventListenerProvider> factory = pluginRegistry.getCatalogEventListenerProvider(details.type());
            if (factory.isEmpty()) {
                throw new CatalogBadRequestException(format("Unsupported event listener type \"%s\"", details.type()));
            }

            // The old instance keeps receiving events until the swap below, so dispatch does not
            // stop while the update runs.
            CatalogEventListener newListener = factory.get().create(pluginContextProvider.get(), newProperties);

            boolean updated;
            // If the store write throws, the new instance is shut down and the exception is
            // rethrown unchanged.
            try {
                updated = store.updateIfExists(details.id(), newName, newDescription, newProperties);
            } catch (RuntimeException e) {
                shutdownQuietly(newListener);
                throw e;
            }
            // A false result means the row disappeared after resolveDetails read it.
            if (!updated) {
                shutdownQuietly(newListener);
                throw new CatalogEventListenerDoesNotExistException(listenerName);
            }

            // old is null when this listener failed to start in initialize, so a successful update
            // can bring an inactive listener back into service.
            CatalogEventListener old = eventListenerManager.addOrUpdateEventListener(details.id(), newListener);
            if (old != null) {
                shutdownQuietly(old);
            }

            return new UpdateResponse(true);
        } finally {
            lock.unlock();
        }
    }

    public void deleteEventListener(AuthenticatedPrincipal principal, String listenerName) {
        listenerName = CatalogObjectNameValidation.VALIDATION_EVENT_LISTENER.normalizeObjectName(listenerName);

        lock.lock();
        try {
            EventListenerDetails details = resolveDetails(listenerName);
            this.authorizer.authorizeEventListenerDrop(principal, details.toSecurable());

            // The delete matches both the id and the name that resolveDetails read.
            boolean deleted = store.deleteIfExists(details.id(), listenerName);
            if (!deleted) {
                throw new CatalogEventListenerDoesNotExistException(listenerName);
            }

            // This is null when the listener never started, for example when its type had no
            // provider at startup.
            CatalogEventListener listener = eventListenerManager.removeEventListener(details.id());
            if (listener != null) {
                shutdownQuietly(listener);
            }
        } finally {
            lock.unlock();
        }

        // Runs after the lock is released, and only when the delete succeeded, because any
        // exception above skips it.
        privilegeInternalService.clearPrivileges();
    }

    public EventListenerInfo getEventListener(AuthenticatedPrincipal principal, String listenerName) {
        listenerName = CatalogObjectNameValidation.VALIDATION_EVENT_LISTENER.normalizeObjectName(listenerName);

        // This read takes no lock, so it can run alongside a mutation.
        EventListenerDetails details = resolveDetails(listenerName);
        this.authorizer.authorizeEventListenerDescribe(principal, details.toSecurable());
        return details.toInfo(this.pluginRegistry.eventListenerPropertyClassifier());
    }

    public EventListenerListResponse listEventListeners(AuthenticatedPrincipal principal, ResultPage page) {
        // The returned predicate is applied to each row's securable through store.list, so the
        // page holds only listeners that this principal may see.
        AuthorizerEventListenerPredicate predicate = this.authorizer.authorizeEventListenerList(principal);

        PluginPropertyClassifier propertyClassifier = this.pluginRegistry.eventListenerPropertyClassifier();

        PageData<EventListenerDetails> pageData = store.list(page, info -> predicate.test(info.toSecurable()));

        return new EventListenerListResponse(
                pageData.pageData().stream().map(details -> details.toInfo(propertyClassifier)).toList(),
                pageData.nextPageToken(),
                pageData.prevPageToken());
    }

    public boolean grantOwnership(
            AuthenticatedPrincipal currentPrincipal,
            String listenerName,
            AuthenticatedPrincipal newOwnerPrincipal)
    {
        listenerName = CatalogObjectNameValidation.VALIDATION_EVENT_LISTENER.normalizeObjectName(listenerName);

        lock.lock();
        try {
            EventListenerDetails details = resolveDetails(listenerName);
            this.authorizer.authorizeGrantOwnership(currentPrincipal, details.toSecurable());

            // An empty ownerId never equals Optional.of(...), so an unowned listener always goes
            // on to the update.
            if (details.ownerId().equals(Optional.of(newOwnerPrincipal.id()))) {
                // Event listener is already owned by new owner
                return false;
            }

            // A false result means the row disappeared after resolveDetails read it.
            boolean updated = store.updateOwner(details.id(), newOwnerPrincipal.id());
            if (!updated) {
                throw new CatalogEventListenerDoesNotExistException(listenerName);
            }

            // An ownership change leaves the running listener instance and the registry untouched.
            return true;
        } finally {
            lock.unlock();
        }
    }

    @VisibleForTesting
    public EventListenerDetails resolveDetails(String listenerName) {
        return store.details(listenerName)
                .orElseThrow(() -> new CatalogEventListenerDoesNotExistException(listenerName));
    }

    /**
     * Throws for an unknown type, and the per-row catch in initialize turns that into a logged,
     * inactive listener.
     */
    private CatalogEventListener createListener(EventListenerDetails details) {
        Optional<CatalogEventListenerProvider> provider = pluginRegistry.getCatalogEventListenerProvider(details.type());
        if (provider.isEmpty()) {
            throw new CatalogBadRequestException(format("Unsupported event listener type \"%s\"", details.type()));
        }
        return provider.get()
                .create(pluginContextProvider.get(), details.properties());
    }

    /**
     * Catches Exception but not Error. The failure is logged and swallowed, so callers can still
     * throw their own exception or complete the swap.
     */
    private static void shutdownQuietly(CatalogEventListener listener) {
        try {
            listener.shutdown();
        } catch (Exception e) {
            log.error(e, "Error shutting down event listener");
        }
    }
}
