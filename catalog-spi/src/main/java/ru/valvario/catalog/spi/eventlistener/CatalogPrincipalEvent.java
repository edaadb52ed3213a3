/*
 * A value object for principal creation, update or deletion. It records the acting principal and
 * the subject's name and type. getCategory always returns CATALOG_OBJECT_MANAGEMENT.
 */
package ru.valvario.catalog.spi.eventlistener;

import java.time.Instant;

/**
 * Principal lifecycle event.
 */
public class CatalogPrincipalEvent
{
    public enum EventType { CREATE_PRINCIPAL, UPDATE_PRINCIPAL, DELETE_PRINCIPAL }

    /**
     * Field order differs from constructor order. The constructor takes timestamp first, then
     * eventType.
     */
    private final EventType eventType;
    private final Instant timestamp;
    private final String actorPrincipalName;
    private final String subjectPrincipalName;
    /**
     * A free string; this class does not restrict which types appear.
     */
    private final String subjectPrincipalType;

    public CatalogPrincipalEvent(Instant timestamp,
                                 EventType eventType,
                                 String actorPrincipalName,
                                 String subjectPrincipalName,
                                 String subjectPrincipalType)
    {
        this.timestamp = timestamp;
        this.eventType = eventType;
        this.actorPrincipalName = actorPrincipalName;
        this.subjectPrincipalName = subjectPrincipalName;
        this.subjectPrincipalType = subjectPrincipalType;
    }

    public EventCategory getCategory() { return EventCategory.CATALOG_OBJECT_MANAGEMENT; }

    public Instant getTimestamp() { return timestamp; }

    public EventType getEventType() { return eventType; }

    public String getActorPrincipalName() { return actorPrincipalName; }

    public String getSubjectPrincipalType() { return subjectPrincipalType; }

    public String getSubjectPrincipalName() { return subjectPrincipalName; }
}
