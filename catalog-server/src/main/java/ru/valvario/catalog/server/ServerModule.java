/*
 * Guice module that wires the catalog server's web layer: it binds singletons for initialization
 * info, the version passed to the constructor and the authentication filter, adds an
 * address-introspection servlet filter, and registers with JAX-RS the V1 API, the login, logout
 * and OAuth pages, favicon and static UI resources, and an exception mapper.
 */
package ru.valvario.catalog.server;

import static com.google.inject.Scopes.SINGLETON;
import static com.google.inject.multibindings.Multibinder.newSetBinder;
import static io.airlift.jaxrs.JaxrsBinder.jaxrsBinder;
import static java.util.Objects.requireNonNull;

import com.google.inject.Binder;

import io.airlift.configuration.AbstractConfigurationAwareModule;

import jakarta.servlet.Filter;

import ru.valvario.catalog.server.filters.AddressIntrospectionFilter;
import ru.valvario.catalog.server.filters.AuthenticationFilter;
import ru.valvario.catalog.server.rest.CatalogLoginResource;
import ru.valvario.catalog.server.rest.CatalogLogoutResource;
import ru.valvario.catalog.server.rest.ExternalOAuthResource;
import ru.valvario.catalog.server.rest.V1Api;
import ru.valvario.catalog.server.rest.V1ApiImpl;
import ru.valvario.catalog.server.rest.V1InfoApi;

public class ServerModule
        extends AbstractConfigurationAwareModule
{
    private final String version;

    public ServerModule(String version)
    {
        // A null version fails here with a NullPointerException, before any binding is made.
        this.version = requireNonNull(version, "version is null");
    }

    @Override
    protected void setup(Binder binder)
    {
        binder.bind(ServerInitializationInfo.class).in(SINGLETON);
        // toInstance hands every injection point this one ServerVersion object.
        binder.bind(ServerVersion.class).toInstance(new ServerVersion(version));
        binder.bind(AuthenticationFilter.class).in(SINGLETON);
        // The Multibinder adds to a shared Set of Filter, so other modules can contribute filters
        // to the same set.
        newSetBinder(binder, Filter.class).addBinding().to(AddressIntrospectionFilter.class).in(SINGLETON);

        jaxrsBinder(binder).bind(ResourceDynamicFeature.class);

        // REST V1 API
        jaxrsBinder(binder).bind(V1InfoApi.class);
        // V1ApiImpl gets its own singleton binding, separate from the JAX-RS registration of V1Api
        // that follows.
        binder.bind(V1ApiImpl.class).in(SINGLETON);
        jaxrsBinder(binder).bind(V1Api.class);

        // login, logout UI pages
        jaxrsBinder(binder).bind(CatalogLoginResource.class);
        jaxrsBinder(binder).bind(CatalogLogoutResource.class);
        jaxrsBinder(binder).bind(ExternalOAuthResource.class);

        jaxrsBinder(binder).bind(FaviconResource.class);
        jaxrsBinder(binder).bind(CedrusCatalogUiStaticResource.class);

        jaxrsBinder(binder).bind(ServerExceptionMapper.class);
    }
}
