/*
 * Enumerates the kinds of catalog objects. Each carries a capitalized caption naming its
 * identifier, and a lower-case form is derived on demand.
 */
package ru.valvario.catalog.spi;

import java.util.Locale;

public enum CatalogObjectType {
    PRINCIPAL("Principal name"),
    ACCESS_TOKEN("Access token ID"),
    ROLE("Role name"),
    FILE_SYSTEM("File system name"),
    ICEBERG_CATALOG("Iceberg catalog name"),
    ICEBERG_NAMESPACE("Iceberg namespace name"),
    ICEBERG_TABLE_OR_VIEW("Iceberg table/view name");

    private final String capitalLetterCaption;

    CatalogObjectType(String capitalLetterCaption) {
        this.capitalLetterCaption = capitalLetterCaption;
    }

    public String getCapitalLetterCaption() {
        return this.capitalLetterCaption;
    }

    public String getLowerCaseCaption() {
        // Locale.ROOT keeps the result independent of the default locale; for example, "Iceberg
        // table/view name" becomes "iceberg table/view name".
        return this.capitalLetterCaption.toLowerCase(Locale.ROOT);
    }
}
