/*
 * Numbers the groups that CatalogErrorCode multiplies by 1000 to build full error codes, and
 * checks at class load that no two groups share a number.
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

    /**
     * Starting these groups at 101 puts their full codes at 101001 and up.
     */
    ICEBERG_NAMESPACE(101),
    ICEBERG_OBJECT(102)
    ;

    private static final Map<Integer, CatalogErrorCodeGroup> CODE_MAP = new HashMap<>();

    static {
        // A repeated group number makes put return the earlier group, and initialization fails
        // with IllegalStateException.
        for (var group : values()) {
            var prevCode = CODE_MAP.put(group.code, group);
            if (prevCode != null) {
                throw new IllegalStateException(
                        "Conflicting error group code: " + group + ", " + prevCode);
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
