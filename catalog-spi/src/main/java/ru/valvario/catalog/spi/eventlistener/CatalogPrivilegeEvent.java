/*
 * A value object for a privilege grant or revocation. eventType selects GRANT or REVOKE, and the
 * remaining fields name the actor, the subject, the securable and the privileges. The constructor
 * stores all eight arguments without validation. getCategory always returns
 * CATALOG_OBJECT_MANAGEMENT.
 */
package ru.valvario.catalog.spi.eventlistener;

import java.time.Instant;
import java.util.List;
import java.util.Set;

/**
 * GRANT/REVOKE privilege event.
 *
 * <p>{@code subjectPrincipalName} is the principal that received or lost the
 * privilege; {@code securableType} and {@code securableName} identify the
 * object; {@code privileges} is the set of privilege names that were granted
 * or revoked.</p>
 */
public class CatalogPrivilegeEvent
{
    /**
     * A nested enum separate from CatalogRoleEvent.EventType. The constants share names, but the
     * two types are not interchangeable.
     */
    public enum EventType { GRANT, REVOKE }

    private final Instant timestamp;
    private final EventType eventType;
    private final String actorPrincipalName;
    /**
     * Declared before subjectPrincipalType, but the constructor takes the type as its fourth
     * argument and the name as its fifth. Both are Strings, so swapped arguments compile and are
     * stored in the wrong fields.
     */
    private final String subjectPrincipalName;
    private final String subjectPrincipalType;
    private final String securableType;
    private final List<String> securableName;
    /**
     * The constructor keeps both collection references it receives, so changes the caller makes
     * afterwards appear through the getters. An empty set is stored as is.
     */
    private final Set<String> privileges;

    public CatalogPrivilegeEvent(Instant timestamp,
                                 EventType eventType,
                                 String actorPrincipalName,
                                 String subjectPrincipalType,
                                 String subjectPrincipalName,
                                 String securableType,
                                 List<String> securableName,
                                 Set<String> privileges)
    {
        this.timestamp = timestamp;
        this.eventType = eventType;
        this.actorPrincipalName = actorPrincipalName;
        this.subjectPrincipalType = subjectPrincipalType;
        this.subjectPrincipalName = subjectPrincipalName;
        this.securableType = securableType;
        this.securableName = securableName;
        this.privileges = privileges;
    }

    /**
     * The category is fixed and is independent of whether eventType is GRANT or REVOKE.
     */
    public EventCategory getCategory() { return EventCategory.CATALOG_OBJECT_MANAGEMENT; }

    public Instant getTimestamp() { return timestamp; }

    public EventType getEventType() { return eventType; }

    public String getActorPrincipalName() { return actorPrincipalName; }

    public String getSubjectPrincipalName() { return subjectPrincipalName; }

    public String getSubjectPrincipalType() { return subjectPrincipalType; }

    public String getSecurableType() { return securableType; }

    public List<String> getSecurableName() { return securableName; }

    public Set<String> getPrivileges() { return privileges; }
}
