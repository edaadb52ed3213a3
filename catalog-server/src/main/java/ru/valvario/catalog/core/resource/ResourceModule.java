/*
 * Guice module that binds the resolver interface to ResourceResolverImpl in singleton scope, so
 * the injector builds and shares one instance.
 */
package ru.valvario.catalog.core.resource;

import com.google.inject.Binder;
import com.google.inject.Module;
import com.google.inject.Scopes;

import ru.valvario.catalog.spi.CatalogResourceResolver;

public class ResourceModule
        implements Module
{
    @Override
    public void configure(Binder binder)
    {
        binder.bind(CatalogResourceResolver.class).to(ResourceResolverImpl.class).in(Scopes.SINGLETON);
    }
}
