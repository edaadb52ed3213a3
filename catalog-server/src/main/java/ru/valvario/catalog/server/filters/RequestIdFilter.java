/*
 * Assigns each request a correlation id and echoes it back to the client. The id comes from the
 * client's X-Correlation-ID header, or is a random UUID when that header is missing. The id is
 * kept as a request property and added to the active tracing span. On the response side the same
 * property is copied into the response header. Priority 1 makes this the first of these request
 * filters.
 */
package ru.valvario.catalog.server.filters;

import io.airlift.jaxrs.tracing.TracingFilterUtils;
import io.opentelemetry.api.trace.Span;

import jakarta.annotation.Priority;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.container.ContainerResponseFilter;

import java.io.IOException;
import java.util.UUID;

import ru.valvario.catalog.tracing.TracingAttributes;

@Priority(1)
public class RequestIdFilter
        implements ContainerRequestFilter, ContainerResponseFilter
{
    public static final String MESSAGE_CORRELATION_ID = "correlation-id";
    private static final String HEADER_CORRELATION_ID = "X-Correlation-ID";
    private static final String PROPERTY_CORRELATION_ID = "valvario.catalog.$internal." + MESSAGE_CORRELATION_ID;

    @Override
    public void filter(ContainerRequestContext requestContext)
    {
        String correlationId = requestContext.getHeaderString(HEADER_CORRELATION_ID);

        // Only an absent header triggers generation, so a header sent with an empty value is kept
        // as it is.
        if (correlationId == null) {
            correlationId = UUID.randomUUID().toString();
        }

        requestContext.setProperty(PROPERTY_CORRELATION_ID, correlationId);

        // The span property exists only when the airlift tracing filter has set it. Otherwise
        // tagging is skipped.
        Span span = (Span) requestContext.getProperty(TracingFilterUtils.getRequestSpanProperty());
        if (span != null) {
            span.setAttribute(TracingAttributes.CORRELATION_ID, correlationId);
        }
    }

    @Override
    public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext)
            throws IOException
    {
        String requestId = (String) requestContext.getProperty(PROPERTY_CORRELATION_ID);
        // If the request filter never stored an id for this request, no header is added.
        if (requestId != null) {
            responseContext.getHeaders().add(HEADER_CORRELATION_ID, requestId);
        }
    }

    /**
     * Reads the id from the servlet request attributes and returns null when it is absent there.
     */
    public static String getCorrelation(HttpServletRequest request)
    {
        return (String) request.getAttribute(PROPERTY_CORRELATION_ID);
    }
}
