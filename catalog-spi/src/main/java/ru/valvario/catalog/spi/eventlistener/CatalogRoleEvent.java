/*
 * A value object for granting or revoking roles to a subject principal. It records the actor, the
 * subject and the set of role names. The constructor stores its arguments unchecked. getCategory
 * always returns CATALOG_OBJECT_MANAGEMENT.
 */
package ru.valvario.catalog.spi.eventlistener;

import java.time.Instant;
import java.util.Set;

/**
 * GRANT/REVOKE role event.
 *
 * <p>{@code subjectPrincipalName} is the principal whose roles changed;
 * {@code roles} contains the role names.</p>
 */
public class CatalogRoleEvent
{
    /**
     * A distinct type from CatalogPrivilegeEvent.EventType, even though both declare GRANT and
     * REVOKE.
     */
    public enum EventType { GRANT, REVOKE }

    private final Instant timestamp;
    private final EventType eventType;
    private final String actorPrincipalName;
    private final String subjectPrincipalName;
    /**
     * The caller's set reference is kept as is, so later changes to it are visible through
     * getRoles. An empty set is accepted.
     */
    private final Set<String> roles;

    public CatalogRoleEvent(Instant timestamp,
                            EventType eventType,
                            String actorPrincipalName,
                            String subjectPrincipalName,
                            Set<String> roles)
    {
        this.timestamp = timestamp;
        this.eventType = eventType;
        this.actorPrincipalName = actorPrincipalName;
        this.subjectPrincipalName = subjectPrincipalName;
        this.roles = roles;
    }

    public EventCategory getCategory() { return EventCategory.CATALOG_OBJECT_MANAGEMENT; }

    public Instant getTimestamp() { return timestamp; }

    public EventType getEventType() { return eventType; }

    public String getActorPrincipalName() { return actorPrincipalName; }

    public String getSubjectPrincipalName() { return subjectPrincipalName; }

    public Set<String> getRoles() { return roles; }
}
