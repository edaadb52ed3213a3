/*
 * A value object for issuing a temporary token to a subject principal, with a ttl. Unlike
 * CatalogTokenEvent, it has no EventType and reports the AUTHENTICATION category.
 */
package ru.valvario.catalog.spi.eventlistener;

import java.time.Instant;

public class CatalogTemporaryTokenEvent
{
    private final Instant timestamp;
    private final String actorPrincipalName;
    private final String subjectPrincipalName;
    /**
     * Stored without a range check, so zero or negative values pass through unchanged.
     */
    private final int ttl;

    public CatalogTemporaryTokenEvent(Instant timestamp,
                                      String actorPrincipalName,
                                      String subjectPrincipalName,
                                      int ttl)
    {
        this.timestamp = timestamp;
        this.actorPrincipalName = actorPrincipalName;
        this.subjectPrincipalName = subjectPrincipalName;
        this.ttl = ttl;
    }

    public EventCategory getCategory() { return EventCategory.AUTHENTICATION; }

    public Instant getTimestamp() { return timestamp; }

    public String getActorPrincipalName() { return actorPrincipalName; }

    public String getSubjectPrincipalName() { return subjectPrincipalName; }

    public int getTtl() { return ttl; }
}
