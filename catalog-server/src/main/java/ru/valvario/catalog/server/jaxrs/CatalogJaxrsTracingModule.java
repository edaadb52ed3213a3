/*
 * Adds the catalog's tracing dynamic feature to the JAX-RS resource set. CatalogJaxrsModule
 * installs this module conditionally.
 */
package ru.valvario.catalog.server.jaxrs;

import com.google.inject.Binder;

import io.airlift.jaxrs.JaxrsBinder;

public final class CatalogJaxrsTracingModule
        implements com.google.inject.Module
{
    @Override
    public void configure(Binder binder)
    {
        JaxrsBinder.jaxrsBinder(binder).bind(CatalogTracingDynamicFeature.class);
    }
}
