/*
 * Guice module that binds the config class to configuration properties through Airlift and scopes
 * the listener as a singleton, so every injection shares one logger stack and output file.
 */
package ru.valvario.catalog.eventlistener.local;

import com.google.inject.Binder;
import com.google.inject.Scopes;

import io.airlift.configuration.AbstractConfigurationAwareModule;
import io.airlift.configuration.ConfigBinder;

public class CatalogLocalEventListenerModule
        extends AbstractConfigurationAwareModule
{
    @Override
    protected void setup(Binder binder)
    {
        ConfigBinder.configBinder(binder).bindConfig(CatalogLocalEventListenerConfig.class);
        binder.bind(CatalogLocalEventListener.class).in(Scopes.SINGLETON);
    }
}
