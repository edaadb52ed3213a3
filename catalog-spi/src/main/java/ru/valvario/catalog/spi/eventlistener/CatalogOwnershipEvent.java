/*
 * A value object reporting that a securable's owner changed. It records who acted, the subject
 * principal, and the securable's type and name. Fields are set once in the constructor without
 * checks. getCategory always returns CATALOG_OBJECT_MANAGEMENT.
 */
package ru.valvario.catalog.spi.eventlistener;

import java.time.Instant;
import java.util.List;

public class CatalogOwnershipEvent
{
    /**
     * CHANGE_OWNER is currently the only constant, so every instance carries it.
     */
    public enum EventType { CHANGE_OWNER }

    private final Instant timestamp;
    private final EventType eventType;
    private final String actorPrincipalName;
    private final String subjectPrincipalName;
    private final String securableType;
    /**
     * Unlike the String name in CatalogAuthorizationEvent, this is a List. The constructor keeps
     * the caller's list reference, so later changes to that list show through getSecurableName.
     */
    private final List<String> securableName;

    public CatalogOwnershipEvent(Instant timestamp,
                                 EventType eventType,
                                 String actorPrincipalName,
                                 String subjectPrincipalName,
                                 String securableType,
                                 List<String> securableName)
    {
        this.timestamp = timestamp;
        this.eventType = eventType;
        this.actorPrincipalName = actorPrincipalName;
        this.subjectPrincipalName = subjectPrincipalName;
        this.securableType = securableType;
        this.securableName = securableName;
    }

    public EventCategory getCategory() { return EventCategory.CATALOG_OBJECT_MANAGEMENT; }

    public Instant getTimestamp() { return timestamp; }

    public EventType getEventType() { return eventType; }

    public String getActorPrincipalName() { return actorPrincipalName; }

    public String getSubjectPrincipalName() { return subjectPrincipalName; }

    public String getSecurableType() { return securableType; }

    public List<String> getSecurableName() { return securableName; }
}
