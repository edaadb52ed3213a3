/*
 * A value object marking server start or shutdown with a timestamp. getCategory always returns
 * SERVER_LIFECYCLE.
 */
package ru.valvario.catalog.spi.eventlistener;

import java.time.Instant;

public class CatalogServerLifecycleEvent
{
    /**
     * The listener's shutdown() hook is separate, and this SHUTDOWN event does not call it.
     */
    public enum EventType { START, SHUTDOWN }

    private final Instant timestamp;
    private final EventType eventType;

    public CatalogServerLifecycleEvent(Instant timestamp, EventType eventType)
    {
        this.timestamp = timestamp;
        this.eventType = eventType;
    }

    public EventCategory getCategory() { return EventCategory.SERVER_LIFECYCLE; }

    public Instant getTimestamp() { return timestamp; }

    public EventType getEventType() { return eventType; }
}
