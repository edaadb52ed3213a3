/*
 * Exposes the locale list and per-locale label reads of an InternalCatalogClient as a narrow
 * client, forwarding each call and its Locale argument unchanged.
 */
package ru.valvario.catalog.spi.client;

import java.util.Locale;

import ru.valvario.catalog.spi.client.internal.InternalCatalogClient;
import ru.valvario.catalog.spi.model.LabelListResponse;
import ru.valvario.catalog.spi.model.LocaleListResponse;

public class CatalogInternationalizationClient {

    /**
     * CatalogClient.internationalization() supplies its own shared delegate here.
     */
    private final InternalCatalogClient delegate;

    public CatalogInternationalizationClient(InternalCatalogClient client) {
        this.delegate = client;
    }

    // Internationalisation API
    public LocaleListResponse listLocales() {
        return delegate.listLocales();
    }

    public LabelListResponse listLabels(Locale locale) {
        return delegate.listLabels(locale);
    }
}
