/*
 * Maps each engine type to a fixed integer identifier from -1 to 2, and resolves an identifier
 * back to its constant.
 */
package ru.valvario.catalog.spi.computeengine;

public enum CatalogComputeEngineType {
    LOCAL(-1),
    VALVARIO(0),
    TRINO(1),
    SPARK(2);

    private final int identifier;

    CatalogComputeEngineType(int identifier) {
        this.identifier = identifier;
    }

    /**
     * Compares the value with each constant's identifier in turn, so the first match wins; any
     * other value, such as 3, throws IllegalArgumentException.
     */
    public static CatalogComputeEngineType resolve(int identifier) {
        if (identifier == LOCAL.identifier) {
            return LOCAL;
        } else if (identifier == VALVARIO.identifier) {
            return VALVARIO;
        } else if (identifier == TRINO.identifier) {
            return TRINO;
        } else if (identifier == SPARK.identifier) {
            return SPARK;
        } else {
            throw new IllegalArgumentException("Unsupported engine type: " + identifier);
        }
    }

    public int getIdentifier() {
        return identifier;
    }
}
