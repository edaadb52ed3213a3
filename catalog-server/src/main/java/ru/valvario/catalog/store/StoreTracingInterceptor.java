/*
 * Wraps intercepted store calls in a tracing span named after the called method, with the tracer
 * supplied through setter injection from TracingProvider.
 */
package ru.valvario.catalog.store;

import com.google.inject.Inject;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.Tracer;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

import ru.valvario.catalog.tracing.TracingProvider;
import ru.valvario.catalog.tracing.TracingScopedSpan;

public class StoreTracingInterceptor
        implements MethodInterceptor
{
    /**
     * Runtime retention on types is what lets the module's annotatedWith matcher find marked store
     * classes.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.TYPE})
    public @interface Traceable
    {
    }

    private Tracer tracer;

    @Inject
    public void setTracingProvider(TracingProvider tracingProvider)
    {
        this.tracer = tracingProvider.tracerForStore().get();
    }


    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable
    {
        // A call to createIfNotExists, for example, produces a span named store.createIfNotExists.
        Span span = startSpan(invocation.getMethod().getName());
        // The scope is closed whether proceed returns or throws, and exceptions propagate
        // unchanged.
        try (TracingScopedSpan ignored = TracingScopedSpan.scopedSpan(span))
        {
            return invocation.proceed();
        }
    }

    private Span startSpan(String methodName) {
        return tracer.spanBuilder("store." + methodName).startSpan();
    }
}
