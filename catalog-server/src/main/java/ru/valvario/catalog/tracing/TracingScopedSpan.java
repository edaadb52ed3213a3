package ru.valvario.catalog.tracing;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.context.Scope;

/**
 * Makes a span current for a try-with-resources block and ends it when the block is left.
 */
public final class TracingScopedSpan
        implements AutoCloseable
{
    private final Span span;
    private final Scope scope;

    private TracingScopedSpan(Span span)
    {
        this.span = span;
        this.scope = span.makeCurrent();
    }

    public static TracingScopedSpan scopedSpan(Span span)
    {
        return new TracingScopedSpan(span);
    }

    @Override
    public void close()
    {
        try {
            scope.close();
        }
        finally {
            span.end();
        }
    }
}
