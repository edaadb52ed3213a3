/*
 * Sets up OpenTelemetry tracing for the catalog server. setup registers JSON serialization for
 * spans, declares a set of span processors that other modules can add to, installs the span
 * processor module only when telemetry is enabled, and binds TracingProvider. When telemetry is
 * off, createOpenTelemetry returns a no-op instance. Otherwise it builds a resource describing the
 * service, node, JVM, OS and host, plus a parent-based ratio sampler and W3C trace-context
 * propagation. createTracer hands out a Tracer from that instance under the service name.
 */
package ru.valvario.catalog.tracing;

import com.google.common.base.StandardSystemProperty;
import com.google.common.base.Strings;
import com.google.inject.Binder;
import com.google.inject.Provides;
import com.google.inject.Scopes;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;

import io.airlift.configuration.AbstractConfigurationAwareModule;
import io.airlift.json.JsonBinder;
import io.airlift.node.NodeInfo;
import io.airlift.tracing.SpanSerialization;
import io.opentelemetry.api.OpenTelemetry;
import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.common.AttributesBuilder;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.Tracer;
import io.opentelemetry.api.trace.propagation.W3CTraceContextPropagator;
import io.opentelemetry.context.propagation.ContextPropagators;
import io.opentelemetry.sdk.OpenTelemetrySdk;
import io.opentelemetry.sdk.resources.Resource;
import io.opentelemetry.sdk.trace.SdkTracerProvider;
import io.opentelemetry.sdk.trace.SpanProcessor;
import io.opentelemetry.sdk.trace.samplers.Sampler;
import io.opentelemetry.semconv.ServiceAttributes;
import io.opentelemetry.semconv.incubating.DeploymentIncubatingAttributes;
import io.opentelemetry.semconv.incubating.HostIncubatingAttributes;
import io.opentelemetry.semconv.incubating.OsIncubatingAttributes;
import io.opentelemetry.semconv.incubating.ProcessIncubatingAttributes;
import io.opentelemetry.semconv.incubating.ServiceIncubatingAttributes;

import java.util.Objects;
import java.util.Set;

import ru.valvario.catalog.config.CatalogConfig;

public class CatalogTracingModule extends AbstractConfigurationAwareModule {
    private static final String SERVICE_NAME = "valvario-catalog";
    private static final String NODE_ANNOTATION_PREFIX = "ru.valvario.catalog";

    /**
     * Reported as the service version attribute; the constructor rejects null.
     */
    private final String serviceVersion;

    public CatalogTracingModule(String serviceVersion) {
        this.serviceVersion = Objects.requireNonNull(serviceVersion, "serviceVersion is null");
    }

    @Override
    protected void setup(Binder binder) {
        JsonBinder.jsonBinder(binder).addSerializerBinding(Span.class).to(SpanSerialization.SpanSerializer.class);
        JsonBinder.jsonBinder(binder).addDeserializerBinding(Span.class).to(SpanSerialization.SpanDeserializer.class);

        // Declaring the multibinder makes Set<SpanProcessor> injectable even when no module adds a
        // processor, so createOpenTelemetry can still be built with telemetry disabled.
        Multibinder.newSetBinder(binder, SpanProcessor.class);

        // The configuration is read during setup, so the choice to install the processor module is
        // made once, when the injector is built.
        CatalogConfig config = buildConfigObject(CatalogConfig.class);
        if (config.getTelemetryEnabled().enabled()) {
            binder.install(new TracingSpanProcessorModule());
        }

        binder.bind(TracingProvider.class).in(Scopes.SINGLETON);
    }

    @Provides
    @Singleton
    public OpenTelemetry createOpenTelemetry(NodeInfo nodeInfo, Set<SpanProcessor> spanProcessors, CatalogConfig config) {
        // With telemetry disabled, the no-op instance is returned before any attribute or provider
        // is built, and the injected processors go unused.
        if (!config.getTelemetryEnabled().enabled()) {
            return OpenTelemetry.noop();
        }

        // Any of these may be null, and each is added below only when non-null; the runtime name
        // and version are put directly.
        String processRuntime = processRuntime();
        String osType = osType();
        String osName = StandardSystemProperty.OS_NAME.value();
        String osVersion = StandardSystemProperty.OS_VERSION.value();
        String hostArch = hostArch();

        AttributesBuilder attributes =
                Attributes.builder()
                        .put(ServiceAttributes.SERVICE_NAME, SERVICE_NAME)
                        .put(ServiceAttributes.SERVICE_VERSION, this.serviceVersion)
                        .put(ServiceIncubatingAttributes.SERVICE_INSTANCE_ID, nodeInfo.getNodeId())
                        .put(DeploymentIncubatingAttributes.DEPLOYMENT_ENVIRONMENT_NAME, nodeInfo.getEnvironment())
                        .put(ProcessIncubatingAttributes.PROCESS_RUNTIME_NAME, System.getProperty("java.runtime.name"))
                        .put(
                                ProcessIncubatingAttributes.PROCESS_RUNTIME_VERSION,
                                System.getProperty("java.runtime.version"));

        if (processRuntime != null) {
            attributes.put(ProcessIncubatingAttributes.PROCESS_RUNTIME_DESCRIPTION, processRuntime);
        }
        if (osType != null) {
            attributes.put(OsIncubatingAttributes.OS_TYPE, osType);
        }
        if (osName != null) {
            attributes.put(OsIncubatingAttributes.OS_NAME, osName);
        }
        if (osVersion != null) {
            attributes.put(OsIncubatingAttributes.OS_VERSION, osVersion);
        }
        if (hostArch != null) {
            attributes.put(HostIncubatingAttributes.HOST_ARCH, hostArch);
        }

        // Each node annotation becomes a prefixed attribute. For example, key "rack" becomes
        // "ru.valvario.catalog.rack".
        nodeInfo.getAnnotations()
                .forEach((key, value) -> attributes.put(String.format("%s.%s", NODE_ANNOTATION_PREFIX, key), value));

        // The attributes built here take precedence over the SDK defaults for any shared key, such
        // as the service name.
        Resource resource = Resource.getDefault().merge(Resource.create(attributes.build()));

        // Parent-based sampling follows the sampled flag of an incoming parent span. Only root
        // spans are sampled by trace ID against the configured ratio, so 0.1 keeps about one root
        // trace in ten. All bound processors are combined into one, so each span reaches every
        // processor in the set.
        SdkTracerProvider tracerProvider =
                SdkTracerProvider.builder()
                        .setSampler(Sampler.parentBased(Sampler.traceIdRatioBased(config.getTelemetrySamplingRatio())))
                        .addSpanProcessor(SpanProcessor.composite(spanProcessors))
                        .setResource(resource)
                        .build();

        // Trace context is read from and written to carriers in the W3C traceparent format only.
        return OpenTelemetrySdk.builder()
                .setTracerProvider(tracerProvider)
                .setPropagators(ContextPropagators.create(W3CTraceContextPropagator.getInstance()))
                .build();
    }

    @Provides
    @Singleton
    public Tracer createTracer(OpenTelemetry openTelemetry) {
        return openTelemetry.getTracer(SERVICE_NAME);
    }

    /**
     * Returns null only when vendor, name and version are all unset. Otherwise the three are
     * joined with spaces, so vendor "X", name "Y" and version "1" give "X Y 1", and a missing part
     * appears as the text "null".
     */
    private static String processRuntime() {
        String vendor = StandardSystemProperty.JAVA_VM_VENDOR.value();
        String name = StandardSystemProperty.JAVA_VM_NAME.value();
        String version = StandardSystemProperty.JAVA_VM_VERSION.value();

        if (vendor == null && name == null && version == null) {
            return null;
        }
        return "%s %s %s".formatted(vendor, name, version);
    }

    private static String osType() {
        // Matches the os.name property exactly. A missing property becomes the empty string and,
        // like any other unlisted value, yields null, which leaves the OS type attribute out.
        return switch (Strings.nullToEmpty(StandardSystemProperty.OS_NAME.value())) {
            case "Linux" -> "linux";
            case "Mac OS X" -> "darwin";
            default -> null;
        };
    }

    private static String hostArch() {
        // Normalizes the JVM architecture name: "amd64" and "x86_64" both report "amd64",
        // "aarch64" reports "arm64" and "ppc64le" reports "ppc64". Any other value, including a
        // missing property, gives null, so the attribute is omitted.
        return switch (Strings.nullToEmpty(StandardSystemProperty.OS_ARCH.value())) {
            case "amd64", "x86_64" -> "amd64";
            case "aarch64" -> "arm64";
            case "ppc64le" -> "ppc64";
            default -> null;
        };
    }
}
