/*
 * Connects Jersey to the Guice injector. The servlet binding resolves to a ServletContainer built
 * from every JAX-RS singleton collected in the @JaxrsResource set. The JSON mapper is added to
 * that set, and the tracing module is installed only when the configuration enables HTTP tracing.
 */
package ru.valvario.catalog.server.jaxrs;

import com.google.common.collect.ImmutableMap;
import com.google.inject.Binder;
import com.google.inject.Key;
import com.google.inject.Provides;
import com.google.inject.multibindings.Multibinder;

import io.airlift.configuration.AbstractConfigurationAwareModule;
import io.airlift.configuration.ConditionalModule;
import io.airlift.jaxrs.JaxrsBinder;
import io.airlift.jaxrs.JaxrsResource;
import io.airlift.jaxrs.JaxrsResourceConfig;
import io.airlift.jaxrs.JsonMapper;

import jakarta.servlet.Servlet;

import java.util.Set;

import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.ServerProperties;
import org.glassfish.jersey.servlet.ServletContainer;

import ru.valvario.catalog.config.CatalogConfig;

public class CatalogJaxrsModule
        extends AbstractConfigurationAwareModule
{
    @Override
    protected void setup(Binder binder)
    {
        // With this setting Guice fails on circular dependencies instead of quietly inserting
        // proxies.
        binder.disableCircularProxies();

        binder.bind(Servlet.class).to(Key.get(ServletContainer.class));

        // Allows the same resource to be bound more than once without Guice failing on the
        // duplicate.
        Multibinder.newSetBinder(binder, Object.class, JaxrsResource.class)
                .permitDuplicates();

        JaxrsBinder.jaxrsBinder(binder).bind(JsonMapper.class);

        // The condition reads CatalogConfig's telemetry settings, so CatalogJaxrsTracingModule is
        // bound only when traceHttp() is true.
        install(ConditionalModule.conditionalModule(CatalogConfig.class, config -> config.getTelemetryEnabled().traceHttp(), new CatalogJaxrsTracingModule()));
    }

    @Provides
    public static ServletContainer createServletContainer(ResourceConfig resourceConfig)
    {
        return new ServletContainer(resourceConfig);
    }

    @Provides
    public static ResourceConfig createResourceConfig(@JaxrsResource Set<Object> jaxRsSingletons)
    {
        // With this property Jersey sets the error status directly instead of calling sendError,
        // so the servlet container does not replace the error body with its own page.
        return new JaxrsResourceConfig(jaxRsSingletons).setProperties(ImmutableMap.of(
                ServerProperties.RESPONSE_SET_STATUS_OVER_SEND_ERROR, "true"));
    }
}
