/*
 * Turns a client's next-page token into the value page processing uses, either the raw string or a
 * UUID.
 */
package ru.valvario.catalog.store.jdbc;

import java.util.UUID;

import ru.valvario.catalog.spi.exception.CatalogBadRequestException;

@FunctionalInterface
public interface PageProcessorPageTokenConverter
{
    Object convert(String pageToken);

    PageProcessorPageTokenConverter AS_VARCHAR = pageToken -> pageToken;
    PageProcessorPageTokenConverter AS_UUID = pageToken -> {
        try {
            // A null token passes through as null, while a malformed one is a bad request, not a
            // server error.
            return pageToken != null ? UUID.fromString(pageToken) : null;
        }
        catch (IllegalArgumentException e) {
            throw new CatalogBadRequestException(String.format("Bad next page token \"%s\"", pageToken));
        }
    };
}
