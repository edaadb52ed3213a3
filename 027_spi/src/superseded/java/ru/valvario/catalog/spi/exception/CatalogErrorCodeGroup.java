/*
 * Lists the top-level error groups. CatalogErrorCode multiplies each group's number by 1000 to
 * build its composite codes, so group 102 owns the codes from 102001 up.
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
    ICEBERG_NAMESPACE(101),
    ICEBERG_OBJECT(102),
    ;

    private static final Map<Integer, CatalogErrorCodeGroup> CODE_MAP;

    static {
        CODE_MAP = new HashMap<>();
        for (CatalogErrorCodeGroup code : values()) {
            // Rejects two groups that share a number, failing when the enum is first initialized.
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
