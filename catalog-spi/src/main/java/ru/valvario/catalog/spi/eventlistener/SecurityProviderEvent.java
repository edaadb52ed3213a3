/*
 * A value object for creation, update or deletion of a security provider definition. It carries
 * the actor, the provider's name, type and description, and syncUsersAsPrincipalName. The
 * constructor copies all seven arguments into final fields without checks, and each getter returns
 * its field. getCategory always returns CATALOG_OBJECT_MANAGEMENT, shared with the other catalog
 * management events.
 */
package ru.valvario.catalog.spi.eventlistener;

import java.time.Instant;

/**
 * Security provider lifecycle event.
 */
public class SecurityProviderEvent
{
    /**
     * eventType is the only field that tells these three operations apart.
     */
    public enum EventType { CREATE_SECURITY_PROVIDER, UPDATE_SECURITY_PROVIDER, DELETE_SECURITY_PROVIDER }

    private final Instant timestamp;
    private final EventType eventType;
    private final String actorPrincipalName;
    private final String securityProviderName;
    private final String securityProviderType;
    private final String securityProviderDescription;
    /**
     * Stored and returned unchanged. Null is accepted, because the constructor performs no checks.
     */
    private final String syncUsersAsPrincipalName;

    /**
     * After eventType come five String parameters in a row: actor, name, type, description and
     * syncUsersAsPrincipalName. A call that swaps two of them still compiles and fills the wrong
     * fields.
     */
    public SecurityProviderEvent(Instant timestamp,
                                 EventType eventType,
                                 String actorPrincipalName,
                                 String securityProviderName,
                                 String securityProviderType,
                                 String securityProviderDescription,
                                 String syncUsersAsPrincipalName)
    {
        this.timestamp = timestamp;
        this.eventType = eventType;
        this.actorPrincipalName = actorPrincipalName;
        this.securityProviderName = securityProviderName;
        this.securityProviderType = securityProviderType;
        this.securityProviderDescription = securityProviderDescription;
        this.syncUsersAsPrincipalName = syncUsersAsPrincipalName;
    }

    /**
     * A fixed value that does not vary with eventType.
     */
    public EventCategory getCategory() { return EventCategory.CATALOG_OBJECT_MANAGEMENT; }

    public Instant getTimestamp() { return timestamp; }

    public EventType getEventType() { return eventType; }

    public String getActorPrincipalName() { return actorPrincipalName; }

    public String getSecurityProviderName() { return securityProviderName; }

    public String getSecurityProviderType() { return securityProviderType; }

    public String getSecurityProviderDescription() { return securityProviderDescription; }

    public String getSyncUsersAsPrincipalName() { return syncUsersAsPrincipalName; }
}
