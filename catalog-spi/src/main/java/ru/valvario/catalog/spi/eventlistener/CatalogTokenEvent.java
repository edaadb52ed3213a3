/*
 * A value object for token creation or deletion, told apart by eventType. Unlike
 * CatalogTemporaryTokenEvent, getCategory returns CATALOG_OBJECT_MANAGEMENT, so the two token
 * events fall into different categories.
 */
package ru.valvario.catalog.spi.eventlistener;

import java.time.Instant;

/**
 * Token creation or deletion event.
 *
 * <p>{@code subjectPrincipalName} is the target principal;
 * {@code actorPrincipalName} is the caller.</p>
 */
public class CatalogTokenEvent
{
    /**
     * Both operations share this class. Listeners must read getEventType to know whether a token
     * was created or deleted.
     */
    public enum EventType { CREATE_TOKEN, DELETE_TOKEN }

    private final Instant timestamp;
    private final EventType eventType;
    private final String actorPrincipalName;
    private final String subjectPrincipalName;

    public CatalogTokenEvent(Instant timestamp,
                             EventType eventType,
                             String actorPrincipalName,
                             String subjectPrincipalName)
    {
        this.timestamp = timestamp;
        this.eventType = eventType;
        this.actorPrincipalName = actorPrincipalName;
        this.subjectPrincipalName = subjectPrincipalName;
    }

    /**
     * A fixed category that does not depend on eventType.
     */
    public EventCategory getCategory() { return EventCategory.CATALOG_OBJECT_MANAGEMENT; }

    public Instant getTimestamp() { return timestamp; }

    public EventType getEventType() { return eventType; }

    public String getActorPrincipalName() { return actorPrincipalName; }

    public String getSubjectPrincipalName() { return subjectPrincipalName; }
}
