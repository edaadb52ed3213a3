/*
 * A value object describing one authentication attempt, for delivery to
 * CatalogEventListener.authenticationEvent. The constructor stores each argument as given, with no
 * checks, and each getter returns its stored field. The category is not stored: getCategory always
 * answers AUTHENTICATION.
 */
package ru.valvario.catalog.spi.eventlistener;

import java.time.Instant;
import java.util.Optional;

public class CatalogAuthenticationEvent
{
    private final Instant timestamp;
    /**
     * Wrapped in Optional so an attempt with no known user name can be reported as
     * Optional.empty() rather than null.
     */
    private final Optional<String> username;
    private final String remoteAddress;
    private final String remoteHost;
    private final String userAgent;
    private final boolean success;
    /**
     * The constructor does not check that error is present only when success is false, so
     * listeners should test isSuccess for the outcome.
     */
    private final Optional<String> error;

    public CatalogAuthenticationEvent(Instant timestamp,
            Optional<String> username,
            String remoteAddress,
            String remoteHost,
            String userAgent,
            boolean success,
            Optional<String> error)
    {
        this.timestamp = timestamp;
        this.username = username;
        this.remoteAddress = remoteAddress;
        this.remoteHost = remoteHost;
        this.userAgent = userAgent;
        this.success = success;
        this.error = error;
    }

    public EventCategory getCategory() { return EventCategory.AUTHENTICATION; }

    public Instant getTimestamp() { return timestamp; }

    public Optional<String> getUsername() { return username; }

    public String getRemoteAddress() { return remoteAddress; }

    public String getRemoteHost() { return remoteHost; }

    public String getUserAgent() { return userAgent; }

    public boolean isSuccess() { return success; }

    public Optional<String> getError() { return error; }
}
