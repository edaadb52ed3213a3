/*
 * Numbers the groups of error codes; CatalogErrorCode multiplies this number by 1000 to form the
 * leading digits of its codes. When the class loads, a static block rejects any two groups that
 * share a number.
 */
package ru.valvario.catalog.spi.exception;

import java.util.HashMap;
import java.util.Map;

public enum CatalogErrorCodeGroup {
    GENERIC(1),
    PRINCIPAL(2),
    FILE_SYSTEM(3),
    ICEBERG_CATALOG(4),

    /**
     * Group numbers jump to 101 here, so namespace and object error codes begin at 101001 and
     * 102001.
     */
    ICEBERG_NAMESPACE(101),
    ICEBERG_OBJECT(102);

    private static final Map<Integer, CatalogErrorCodeGroup> CODE_MAP = new HashMap<>();

    static {
        // A duplicate group number throws IllegalStateException while the class initialises, which
        // stops the enum from loading.
        for (CatalogErrorCodeGroup code : CatalogErrorCodeGroup.values()) {
            CatalogErrorCodeGroup previousCode = CODE_MAP.put(code.code, code);
            if (previousCode != null) {
                throw new IllegalStateException("Conflicting error group code: " + code + ", " + previousCode);
            }
        }
    }

    private final int code;

    CatalogErrorCodeGroup(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
