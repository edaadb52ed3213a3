/*
 * A value object describing one authorization decision: an action on a named securable, by an
 * optional user, with its outcome. The constructor copies its seven arguments into final fields
 * without validation. getCategory is fixed to AUTHORIZATION instead of being passed in.
 */
package ru.valvario.catalog.spi.eventlistener;

import java.time.Instant;
import java.util.Optional;

public class CatalogAuthorizationEvent
{
    /**
     * action, securableType and securableName are free strings; this class places no limit on
     * their values.
     */
    private final String action;
    private final String securableType;
    private final String securableName;
    private final Instant timestamp;
    private final Optional<String> username;
    private final boolean success;
    /**
     * The constructor does not check that error is empty on success, so isSuccess is the flag to
     * trust.
     */
    private final Optional<String> error;

    public CatalogAuthorizationEvent(String action,
            String securableType,
            String securableName,
            Instant timestamp,
            Optional<String> username,
            boolean success,
            Optional<String> error)
    {
        this.action = action;
        this.securableType = securableType;
        this.securableName = securableName;
        this.timestamp = timestamp;
        this.username = username;
        this.success = success;
        this.error = error;
    }

    public EventCategory getCategory() { return EventCategory.AUTHORIZATION; }

    public String getAction() { return action; }

    public String getSecurableType() { return securableType; }

    public String getSecurableName() { return securableName; }

    public Instant getTimestamp() { return timestamp; }

    public Optional<String> getUsername() { return username; }

    public boolean isSuccess() { return success; }

    public Optional<String> getError() { return error; }
}
