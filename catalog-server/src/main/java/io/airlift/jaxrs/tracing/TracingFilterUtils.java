package io.airlift.jaxrs.tracing;

public class TracingFilterUtils
{
    private TracingFilterUtils() {}

    /**
     * Returns name of request property that stores the trace span linked to an incoming request
     */
    public static String getRequestSpanProperty()
    {
        return "airlift.trace-span";
    }
}
