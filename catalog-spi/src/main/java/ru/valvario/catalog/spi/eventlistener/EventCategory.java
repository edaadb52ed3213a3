/*
 * Groups the event classes; each class's getCategory returns one of these four constants.
 */
package ru.valvario.catalog.spi.eventlistener;

public enum EventCategory
{
    AUTHENTICATION,
    AUTHORIZATION,
    CATALOG_OBJECT_MANAGEMENT,
    SERVER_LIFECYCLE
}
