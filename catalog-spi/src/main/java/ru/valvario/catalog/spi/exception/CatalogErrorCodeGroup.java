/*
 * Assigns each catalog error group a fixed integer code (1 to 11, then 101 and 102) and, when the
 * enum is initialized, checks that no two constants share a code.
 */
package ru.valvario.catalog.spi.exception;

import java.util.HashMap;
import java.util.Map;

public enum CatalogErrorCodeGroup {
    GENERIC(1),
    PRINCIPAL(2),
    FILE_SYSTEM(3),
    ICEBERG_CATALOG(4),
    COMPUTE_ENGINE(5),
    OBJECT_GROUP(6),
    MAINTENANCE_OPERATION(7),
    MAINTENANCE_JOB(8),
    SECURITY_PROVIDER(9),
    EVENT_LISTENER(10),
    MAINTENANCE_POLICY(11),

    ICEBERG_NAMESPACE(101),
    ICEBERG_OBJECT(102);

    private static final Map<Integer, CatalogErrorCodeGroup> CODE_MAP;

    static {
        CODE_MAP = new HashMap<>();
        for (CatalogErrorCodeGroup code : values()) {
            // Map.put returns the constant already stored under that code, so a non-null result
            // means a duplicate; giving ICEBERG_OBJECT 101, for example, would return
            // ICEBERG_NAMESPACE and make class initialization fail.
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
