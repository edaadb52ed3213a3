package ru.valvario.catalog.server.jaxrs;

import com.google.inject.Inject;

import io.airlift.jaxrs.tracing.TracingFilter;

import jakarta.ws.rs.container.DynamicFeature;
import jakarta.ws.rs.container.ResourceInfo;
import jakarta.ws.rs.core.FeatureContext;

import java.util.Objects;

import ru.valvario.catalog.tracing.TracingProvider;

public class CatalogTracingDynamicFeature
        implements DynamicFeature {
    private final TracingProvider tracingProvider;

    @Inject
    public CatalogTracingDynamicFeature(TracingProvider tracingProvider) {
        this.tracingProvider = Objects.requireNonNull(tracingProvider, "tracingProvider");
    }

    /**
     * This runs once per resource method, and each method gets its own filter named by class and
     * method. The HTTP server's tracing filter starts the request span; this filter names it.
     */
    public void configure(ResourceInfo resourceInfo, FeatureContext context) {
        context.register(new TracingFilter(resourceInfo.getResourceClass().getName(), resourceInfo.getResourceMethod().getName()));
    }
}
