/*
 * Holds a single boolean, fixed when the object is constructed, that says whether strict name
 * checking applies. The getter exposes it.
 */
package ru.valvario.catalog.spi.jmx;

public class CatalogJmxNameCheck {
    private final boolean strictNameCheck;

    public CatalogJmxNameCheck(boolean strictNameCheck) {
        this.strictNameCheck = strictNameCheck;
    }

    public boolean isStrictNameCheck() {
        return strictNameCheck;
    }
}
