/*
 * Keeps the running event listeners in a map keyed by UUID and sends each kind of catalog event to
 * every one of them. The ConcurrentHashMap lets registration, removal and dispatch run from
 * different threads without a lock. Each dispatch method walks the current values and calls the
 * matching listener method. Any Throwable from a listener is caught and logged, so one failing
 * listener neither stops delivery to the others nor reaches the publisher. The manager never
 * starts or shuts down a listener itself: callers create instances, register them by id, and must
 * shut down whatever put or remove hands back.
 */
package ru.valvario.catalog.core.eventlistener;

import com.google.inject.Inject;

import io.airlift.log.Logger;

import java.util.Collection;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import ru.valvario.catalog.spi.eventlistener.CatalogAuthenticationEvent;
import ru.valvario.catalog.spi.eventlistener.CatalogAuthorizationEvent;
import ru.valvario.catalog.spi.eventlistener.CatalogEventListener;
import ru.valvario.catalog.spi.eventlistener.CatalogFileSystemEvent;
import ru.valvario.catalog.spi.eventlistener.CatalogOwnershipEvent;
import ru.valvario.catalog.spi.eventlistener.CatalogPrincipalEvent;
import ru.valvario.catalog.spi.eventlistener.CatalogPrivilegeEvent;
import ru.valvario.catalog.spi.eventlistener.CatalogRoleEvent;
import ru.valvario.catalog.spi.eventlistener.CatalogServerLifecycleEvent;
import ru.valvario.catalog.spi.eventlistener.CatalogTemporaryTokenEvent;
import ru.valvario.catalog.spi.eventlistener.CatalogTokenEvent;
import ru.valvario.catalog.spi.eventlistener.IcebergCatalogEvent;
import ru.valvario.catalog.spi.eventlistener.SecurityProviderEvent;

public class CatalogEventListenerManager {
    private static final Logger log = Logger.get(CatalogEventListenerManager.class);

    /**
     * The key is the listener's stored id, so replacing a listener under the same id swaps it in
     * place. Iteration over the values is weakly consistent: a dispatch that runs during a put or
     * remove may or may not see that change, and it never throws ConcurrentModificationException.
     */
    private final ConcurrentHashMap<UUID, CatalogEventListener> activeListeners;

    @Inject
    public CatalogEventListenerManager() {
        activeListeners = new ConcurrentHashMap<>();
    }

    /**
     * Returns the listener that was under this id before, or null if there was none. The caller
     * then owns that displaced listener and has to shut it down, because nothing here can reach it
     * any more.
     */
    public CatalogEventListener addOrUpdateEventListener(UUID id, CatalogEventListener newListener) {
        return activeListeners.put(id, newListener);
    }

    /**
     * Returns the removed listener, or null when the id was not registered, so calling it twice
     * for the same id does no harm.
     */
    public CatalogEventListener removeEventListener(UUID id) {
        return activeListeners.remove(id);
    }

    /**
     * Returns a live view of the map's values, not a copy. Later registrations and removals show
     * through it, and removing an element from the view removes it from the map.
     */
    public Collection<CatalogEventListener> getEventListeners() {
        return activeListeners.values();
    }

    /**
     * Delivers on the caller's thread, in the map's iteration order, which is not the order of
     * registration. With no listeners registered it does nothing.
     */
    public void authenticationEvent(CatalogAuthenticationEvent event) {
        for (CatalogEventListener listener : activeListeners.values()) {
            try {
                listener.authenticationEvent(event);
            } catch (Throwable e) {
                log.error(e, "Failed to publish '%s'", event.getClass().getSimpleName());
            }
        }
    }

    public void authorizationEvent(CatalogAuthorizationEvent event) {
        for (CatalogEventListener listener : activeListeners.values()) {
            try {
                listener.authorizationEvent(event);
            } catch (Throwable e) {
                log.error(e, "Failed to publish event of type '%s'", event.getClass().getSimpleName());
            }
        }
    }

    public void privilegeEvent(CatalogPrivilegeEvent event) {
        for (CatalogEventListener listener : activeListeners.values()) {
            try {
                listener.privilegeEvent(event);
            } catch (Throwable e) {
                log.error(e, "Failed to publish event of type '%s'", event.getClass().getSimpleName());
            }
        }
    }

    public void ownershipEvent(CatalogOwnershipEvent event) {
        for (CatalogEventListener listener : activeListeners.values()) {
            try {
                listener.ownershipEvent(event);
            } catch (Throwable e) {
                log.error(e, "Failed to publish event of type '%s'", event.getClass().getSimpleName());
            }
        }
    }

    public void roleEvent(CatalogRoleEvent event) {
        for (CatalogEventListener listener : activeListeners.values()) {
            try {
                listener.roleEvent(event);
            } catch (Throwable e) {
                log.error(e, "Failed to publish event of type '%s'", event.getClass().getSimpleName());
            }
        }
    }

    public void tokenEvent(CatalogTokenEvent event) {
        for (CatalogEventListener listener : activeListeners.values()) {
            try {
                listener.tokenEvent(event);
            } catch (Throwable e) {
                log.error(e, "Failed to publish event of type '%s'", event.getClass().getSimpleName());
            }
        }
    }

    public void temporaryTokenEvent(CatalogTemporaryTokenEvent event) {
        for (CatalogEventListener listener : activeListeners.values()) {
            try {
                listener.temporaryTokenEvent(event);
            } catch (Throwable e) {
                log.error(e, "Failed to publish event of type '%s'", event.getClass().getSimpleName());
            }
        }
    }

    public void principalEvent(CatalogPrincipalEvent event) {
        for (CatalogEventListener listener : activeListeners.values()) {
            try {
                listener.principalEvent(event);
            } catch (Throwable e) {
                log.error(e, "Failed to publish event of type '%s'", event.getClass().getSimpleName());
            }
        }
    }

    public void securityProviderEvent(SecurityProviderEvent event) {
        for (CatalogEventListener listener : activeListeners.values()) {
            try {
                listener.securityProviderEvent(event);
            } catch (Throwable e) {
                log.error(e, "Failed to publish event of type '%s'", event.getClass().getSimpleName());
            }
        }
    }

    public void fileSystemEvent(CatalogFileSystemEvent event) {
        for (CatalogEventListener listener : activeListeners.values()) {
            try {
                listener.fileSystemEvent(event);
            } catch (Throwable e) {
                log.error(e, "Failed to publish event of type '%s'", event.getClass().getSimpleName());
            }
        }
    }

    public void icebergCatalogEvent(IcebergCatalogEvent event) {
        for (CatalogEventListener listener : activeListeners.values()) {
            try {
                listener.icebergCatalogEvent(event);
            } catch (Throwable e) {
                log.error(e, "Failed to publish event of type '%s'", event.getClass().getSimpleName());
            }
        }
    }

    /**
     * EventListenerService.stop calls this to announce shutdown before it shuts the listeners
     * down, so every registered listener is still running when it receives the event.
     */
    public void serverLifecycleEvent(CatalogServerLifecycleEvent event) {
        for (CatalogEventListener listener : activeListeners.values()) {
            try {
                listener.serverLifecycleEvent(event);
            } catch (Throwable e) {
                log.error(e, "Failed to publish event of type '%s'", event.getClass().getSimpleName());
            }
        }
    }
}
