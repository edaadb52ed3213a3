/*
 * A value object for creation, update or deletion of an Iceberg catalog definition. It records the
 * actor, the catalog name and description, and a file system name and location. The constructor
 * stores the seven arguments without checks. getCategory always returns CATALOG_OBJECT_MANAGEMENT.
 */
package ru.valvario.catalog.spi.eventlistener;

import java.time.Instant;

/**
 * Iceberg catalog lifecycle event.
 */
public class IcebergCatalogEvent
{
    /**
     * All three operations share this class, so eventType is the only field that separates a
     * delete from a create or update.
     */
    public enum EventType { CREATE_ICEBERG_CATALOG, UPDATE_ICEBERG_CATALOG, DELETE_ICEBERG_CATALOG }

    private final Instant timestamp;
    private final EventType eventType;
    private final String actorPrincipalName;
    private final String catalogName;
    /**
     * fileSystemName and fileSystemLocation are held as independent strings; this class does not
     * combine or validate them.
     */
    private final String fileSystemName;
    private final String fileSystemLocation;
    private final String catalogDescription;

    public IcebergCatalogEvent(Instant timestamp,
                               EventType eventType,
                               String actorPrincipalName,
                               String catalogName,
                               String fileSystemName,
                               String fileSystemLocation,
                               String catalogDescription)
    {
        // The parameters after eventType are five consecutive Strings. Passing them in the wrong
        // order compiles and silently stores values in the wrong fields.
        this.timestamp = timestamp;
        this.eventType = eventType;
        this.actorPrincipalName = actorPrincipalName;
        this.catalogName = catalogName;
        this.fileSystemName = fileSystemName;
        this.fileSystemLocation = fileSystemLocation;
        this.catalogDescription = catalogDescription;
    }

    /**
     * The same category is used by file system, principal, privilege and other management events,
     * so getCategory alone does not identify this class.
     */
    public EventCategory getCategory() { return EventCategory.CATALOG_OBJECT_MANAGEMENT; }

    public Instant getTimestamp() { return timestamp; }

    public EventType getEventType() { return eventType; }

    public String getActorPrincipalName() { return actorPrincipalName; }

    public String getCatalogName() { return catalogName; }

    public String getFileSystemName() { return fileSystemName; }

    public String getFileSystemLocation() { return fileSystemLocation; }

    public String getCatalogDescription() { return catalogDescription; }
}
