/*
 * Exposes this module's audit listener to the catalog plugin SPI by returning a list holding one
 * newly created provider on each call.
 */
package ru.valvario.catalog.eventlistener.local;

import java.util.List;

import ru.valvario.catalog.spi.CatalogPlugin;
import ru.valvario.catalog.spi.eventlistener.CatalogEventListenerProvider;

public class CatalogLocalEventListenerPlugin
        implements CatalogPlugin
{
    @Override
    public Iterable<CatalogEventListenerProvider> getEventListenerProviders()
    {
        return List.of(new CatalogLocalEventListenerProvider());
    }
}
