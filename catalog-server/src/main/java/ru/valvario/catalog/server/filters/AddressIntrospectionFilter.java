/*
 * Copies the client's remote address and host name onto the request as attributes under the two
 * constant keys, then continues the chain so later handling can read them by key.
 */
package ru.valvario.catalog.server.filters;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;

import java.io.IOException;

public class AddressIntrospectionFilter
        implements Filter
{
    public static final String ATTR_REMOTE_ADDRESS = "valvario.request.remote-address";
    public static final String ATTR_REMOTE_HOST = "valvario.request.remote-host";

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException
    {
        // Both values are set before chain.doFilter, so every downstream filter and resource
        // already sees them.
        request.setAttribute(ATTR_REMOTE_ADDRESS, request.getRemoteAddr());
        request.setAttribute(ATTR_REMOTE_HOST, request.getRemoteHost());
        chain.doFilter(request, response);
    }
}
