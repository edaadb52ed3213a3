/*
 * Callback contract for receiving catalog events, with one method per event class. Every method
 * has an empty default body, so an implementation overrides only the events it handles and the
 * rest are silently dropped.
 */
package ru.valvario.catalog.spi.eventlistener;

public interface CatalogEventListener
{
    default void authenticationEvent(CatalogAuthenticationEvent event) {}

    default void authorizationEvent(CatalogAuthorizationEvent event) {}

    default void privilegeEvent(CatalogPrivilegeEvent event) {}

    default void ownershipEvent(CatalogOwnershipEvent event) {}

    default void roleEvent(CatalogRoleEvent event) {}

    default void tokenEvent(CatalogTokenEvent event) {}

    default void temporaryTokenEvent(CatalogTemporaryTokenEvent event) {}

    default void principalEvent(CatalogPrincipalEvent event) {}

    default void securityProviderEvent(SecurityProviderEvent event) {}

    default void fileSystemEvent(CatalogFileSystemEvent event) {}

    default void icebergCatalogEvent(IcebergCatalogEvent event) {}

    /**
     * Server start and shutdown arrive here as CatalogServerLifecycleEvent, separate from the
     * shutdown() cleanup hook below.
     */
    default void serverLifecycleEvent(CatalogServerLifecycleEvent event) {}

    /**
     * Releases any resources held by this listener.  The default
     * implementation does nothing.
     */
    default void shutdown() {}
}
