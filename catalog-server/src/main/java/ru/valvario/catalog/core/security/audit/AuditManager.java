/*
 * Keeps registered audit listeners as an immutable list that is swapped out on every change, and
 * forwards authorization events to whichever list is current.
 */
package ru.valvario.catalog.core.security.audit;

import com.google.common.collect.ImmutableList;

import java.util.List;

import ru.valvario.catalog.core.security.authorization.check.AuthorizationCheckResult;

public class AuditManager
{
    /**
     * Volatile so logAuthorizationEvent sees a newly swapped list without taking the lock.
     */
    private volatile List<AuditListener> listeners = List.of();

    public synchronized void registerListener(AuditListener listener)
    {
        this.listeners = ImmutableList.<AuditListener>builder()
                .addAll(listeners)
                .add(listener)
                .build();
    }

    public synchronized void unregisterListener(AuditListener listener)
    {
        // Matches by reference, so every registration of that instance is dropped, while equal but
        // distinct listeners stay.
        listeners = ImmutableList.<AuditListener>builder()
                .addAll(listeners.stream().filter(element -> element != listener).toList())
                .build();
    }

    public void logAuthorizationEvent(AuthorizationCheckResult event)
    {
        // Read once so the loop runs over one snapshot even if listeners change meanwhile; a
        // listener that throws stops the remaining ones.
        List<AuditListener> currentListeners = listeners;
        if (currentListeners.isEmpty()) {
            // Do not proceed further if there are no listeners
            return;
        }

        for (AuditListener listener : currentListeners) {
            listener.onAuthorization(event);
        }
    }
}
