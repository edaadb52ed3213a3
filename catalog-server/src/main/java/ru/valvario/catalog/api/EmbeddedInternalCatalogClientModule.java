/*
 * Registers the two stats holders as Guice singletons and exports each one as a JMX MBean with a
 * generated name. It then binds the client factory as a singleton, so the factory receives those
 * single stats instances.
 */
package ru.valvario.catalog.api;

import com.google.inject.Binder;
import com.google.inject.Module;

import static com.google.inject.Scopes.SINGLETON;
import static org.weakref.jmx.guice.ExportBinder.newExporter;

public class EmbeddedInternalCatalogClientModule
        implements Module
{
    @Override
    public void configure(Binder binder)
    {
        binder.bind(ApiStats.class).in(SINGLETON);
        newExporter(binder).export(ApiStats.class).withGeneratedName();
        binder.bind(IcebergApiStats.class).in(SINGLETON);
        newExporter(binder).export(IcebergApiStats.class).withGeneratedName();
        binder.bind(EmbeddedInternalCatalogClientFactory.class).in(SINGLETON);
    }
}
