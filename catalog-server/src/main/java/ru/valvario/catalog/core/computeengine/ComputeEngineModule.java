/*
 * Registers the compute engine service, the local compute engine and the internal engine provider
 * as Guice singletons; CoreModule installs this module.
 */
package ru.valvario.catalog.core.computeengine;

import com.google.inject.Binder;
import com.google.inject.Module;

import ru.valvario.catalog.core.computeengine.local.LocalComputeEngine;

import static com.google.inject.Scopes.SINGLETON;

public class ComputeEngineModule
        implements Module
{
    @Override
    public void configure(Binder binder)
    {
        binder.bind(ComputeEngineService.class).in(SINGLETON);

        binder.bind(LocalComputeEngine.class).in(SINGLETON);

        binder.bind(InternalComputeEngineProvider.class).in(SINGLETON);
    }
}
