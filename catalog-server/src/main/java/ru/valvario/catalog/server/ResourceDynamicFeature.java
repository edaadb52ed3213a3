/*
 * Registers request filters for each JAX-RS resource method as the application starts. Every
 * method gets a request-id filter, a classifier filter carrying its resource type, and an
 * initialization check; the shared authentication filter is added only when the method's security
 * type is AUTHENTICATED. Both types come from annotations found first on the method, then on its
 * class and that class's enclosing classes. When no annotation is found, the type defaults to
 * OTHER and the security type to AUTHENTICATED. A method declared in a ru.valvario.catalog.
 * package with no annotation instead fails configuration with IllegalArgumentException.
 */
package ru.valvario.catalog.server;

import com.google.inject.Inject;

import jakarta.ws.rs.container.DynamicFeature;
import jakarta.ws.rs.container.ResourceInfo;
import jakarta.ws.rs.core.FeatureContext;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Optional;

import ru.valvario.catalog.server.filters.AuthenticationFilter;
import ru.valvario.catalog.server.filters.RequestClassifierFilter;
import ru.valvario.catalog.server.filters.RequestIdFilter;
import ru.valvario.catalog.server.filters.ServerInitializedFilter;
import ru.valvario.catalog.server.security.ResourceSecurity;
import ru.valvario.catalog.server.security.ResourceType;

public class ResourceDynamicFeature
        implements DynamicFeature {
    private final ServerInitializationInfo serverInitializationInfo;
    private final AuthenticationFilter catalogAuthenticationFilter;

    @Inject
    public ResourceDynamicFeature(final ServerInitializationInfo serverInitializationInfo,
                                  final AuthenticationFilter catalogAuthenticationFilter) {
        this.serverInitializationInfo = serverInitializationInfo;
        this.catalogAuthenticationFilter = catalogAuthenticationFilter;
    }

    /**
     * The OTHER fallback applies only to resources outside ru.valvario.catalog., because
     * extractAnnotation throws for the others before returning empty.
     */
    private static ResourceType.Type extractType(final ResourceInfo resourceInfo) {
        final Optional<ResourceType.Type> type = extractAnnotation(resourceInfo, ResourceType.class)
                .map(ResourceType::value);

        if (type.isPresent()) {
            return type.get();
        }

        return ResourceType.Type.OTHER;
    }

    /**
     * Defaulting to AUTHENTICATED means an unannotated external resource still gets the
     * authentication filter, rather than being left open.
     */
    private static ResourceSecurity.Type extractSecurityType(final ResourceInfo resourceInfo) {
        return extractAnnotation(resourceInfo, ResourceSecurity.class)
                .map(ResourceSecurity::value)
                .orElse(ResourceSecurity.Type.AUTHENTICATED);
    }

    private static <T extends Annotation> Optional<T> extractAnnotation(final ResourceInfo resourceInfo,
                                                                        final Class<T> annotationClazz) {
        T value;
        Class<?> clazz;

        // A method-level annotation takes precedence over any class-level one.
        value = resourceInfo.getResourceMethod().getAnnotation(annotationClazz);
        if (value != null) {
            return Optional.of(value);
        }

        clazz = resourceInfo.getResourceClass();
        while (clazz != null) {
            value = clazz.getAnnotation(annotationClazz);
            if (value != null) {
                return Optional.of(value);
            }

            // This walks outward through enclosing classes, not superclasses, so a nested resource
            // class inherits its outer class's annotation. The loop stops after the top-level
            // class, whose declaring class is null.
            clazz = clazz.getDeclaringClass();
        }

        // This is reached only when neither the method nor any enclosing class has the annotation.
        verifyNotValvaRioCatalogResource(resourceInfo, annotationClazz);

        return Optional.empty();
    }

    private static void verifyNotValvaRioCatalogResource(final ResourceInfo resourceInfo,
                                                           final Class<?> annotationClazz) {
        final Method resourceMethod;
        String packageName;

        resourceMethod = resourceInfo.getResourceMethod();
        // With no resource method there is no package to check, so the defaults are used silently.
        if (resourceMethod != null) {
            packageName = resourceMethod.getDeclaringClass().getPackageName();
            // Resources under ru.valvario.catalog. must carry both annotations explicitly. Only
            // resources from other packages get the defaults.
            if (packageName.startsWith("ru.valvario.catalog.")) {
                throw new IllegalArgumentException(String.format(
                        "ValvaRio Catalog resource is not annotated with @%s: %s.%s",
                        annotationClazz.getSimpleName(),
                        resourceInfo.getResourceClass().getName(),
                        resourceInfo.getResourceMethod().getName()));
            }
        }
    }

    @Override
    public void configure(final ResourceInfo resourceInfo,
                          final FeatureContext context) {
        final ResourceType.Type type;
        final ResourceSecurity.Type securityType;

        type = extractType(resourceInfo);

        // Fresh instances are created per resource method, while the authentication filter below
        // is the one injected singleton.
        context.register(new RequestIdFilter());
        context.register(new RequestClassifierFilter(type));
        context.register(new ServerInitializedFilter(this.serverInitializationInfo));

        securityType = extractSecurityType(resourceInfo);
        // Any security type other than AUTHENTICATED skips the authentication filter entirely.
        if (securityType == ResourceSecurity.Type.AUTHENTICATED) {
            context.register(this.catalogAuthenticationFilter);
        }
    }
}
