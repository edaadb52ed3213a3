/*
 * A value object for creation, update or deletion of a file system definition. eventType tells
 * these three cases apart. The constructor stores its six arguments without checks. getCategory
 * always returns CATALOG_OBJECT_MANAGEMENT.
 */
package ru.valvario.catalog.spi.eventlistener;

import java.time.Instant;

public class CatalogFileSystemEvent
{
    /**
     * The three operations share one class, so listeners must branch on getEventType to tell a
     * delete from a create.
     */
    public enum EventType { CREATE_FILE_SYSTEM, UPDATE_FILE_SYSTEM, DELETE_FILE_SYSTEM }

    private final Instant timestamp;
    private final EventType eventType;
    /**
     * The principal that performed the operation, held as a plain string.
     */
    private final String actorPrincipalName;
    private final String fileSystemName;
    private final String fileSystemType;
    private final String fileSystemDescription;

    public CatalogFileSystemEvent(Instant timestamp,
                                  EventType eventType,
                                  String actorPrincipalName,
                                  String fileSystemName,
                                  String fileSystemType,
                                  String fileSystemDescription)
    {
        this.timestamp = timestamp;
        this.eventType = eventType;
        this.actorPrincipalName = actorPrincipalName;
        this.fileSystemName = fileSystemName;
        this.fileSystemType = fileSystemType;
        this.fileSystemDescription = fileSystemDescription;
    }

    /**
     * The same category is returned by the ownership, principal, privilege, role, token, Iceberg
     * catalog and security provider events. Category alone therefore does not identify the event
     * class.
     */
    public EventCategory getCategory() { return EventCategory.CATALOG_OBJECT_MANAGEMENT; }

    public Instant getTimestamp() { return timestamp; }

    public EventType getEventType() { return eventType; }

    public String getActorPrincipalName() { return actorPrincipalName; }

    public String getFileSystemName() { return fileSystemName; }

    public String getFileSystemType() { return fileSystemType; }

    public String getFileSystemDescription() { return fileSystemDescription; }
}
