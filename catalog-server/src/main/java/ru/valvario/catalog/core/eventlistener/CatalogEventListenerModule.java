/*
 * Binds the listener manager and the listener service as singletons, so all injected users share
 * one registry and one service lock.
 */
package ru.valvario.catalog.core.eventlistener;

import com.google.inject.Binder;
import com.google.inject.Scopes;

public class CatalogEventListenerModule
        implements com.google.inject.Module
{
    public void configure(Binder binder) {
        binder.bind(CatalogEventListenerManager.class).in(Scopes.SINGLETON);
        binder.bind(EventListenerService.class).in(Scopes.SINGLETON);
    }
}
