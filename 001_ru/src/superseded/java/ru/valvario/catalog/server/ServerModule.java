/*
 * Sets up the server's Guice and JAX-RS bindings. It binds one shared ServerInitializationInfo, a
 * ServerVersion built from the constructor's version string (null is rejected), and the
 * authentication filter. It also registers the JAX-RS components: the dynamic feature that
 * attaches filters, the info and v1 APIs, the favicon and UI static resources, and the exception
 * mapper.
 */
package ru.valvario.catalog.server;

import com.google.inject.Binder;
import com.google.inject.Scopes;

import io.airlift.configuration.AbstractConfigurationAwareModule;

import java.util.Objects;

import ru.valvario.catalog.server.filters.AuthenticationFilter;
import ru.valvario.catalog.server.rest.V1Api;
import ru.valvario.catalog.server.rest.V1ApiImpl;
import ru.valvario.catalog.server.rest.V1InfoApi;

import static io.airlift.jaxrs.JaxrsBinder.jaxrsBinder;

public class ServerModule
        extends AbstractConfigurationAwareModule {
    private final String version;

    public ServerModule(final String version) {
        this.version = Objects.requireNonNull(version, "version is null");
    }

    @Override
    protected void setup(final Binder binder) {
        // Common
        binder.bind(ServerInitializationInfo.class).in(Scopes.SINGLETON);
        binder.bind(ServerVersion.class).toInstance(new ServerVersion(version));

        // Filters
        binder.bind(AuthenticationFilter.class).in(Scopes.SINGLETON);
        jaxrsBinder(binder).bind(ResourceDynamicFeature.class);

        // Rest Api Info Service
        jaxrsBinder(binder).bind(V1InfoApi.class);

        // Rest Api Service: v1
        binder.bind(V1ApiImpl.class).in(Scopes.SINGLETON);
        jaxrsBinder(binder).bind(V1Api.class);

        // Static resources
        jaxrsBinder(binder).bind(FaviconResource.class);
        jaxrsBinder(binder).bind(CedrusCatalogUiStaticResource.class);

        // Exception mapper
        jaxrsBinder(binder).bind(ServerExceptionMapper.class);
    }
}
