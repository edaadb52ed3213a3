/*
 * Lists every catalog error, each with a numeric code built from its group's code and a number
 * local to that group. A static map from numeric code to constant is filled when the class loads,
 * and it backs lookups from a wire code back to the constant. Each constant renders as a
 * fixed-width caption, which CatalogException prefixes to its messages.
 */
package ru.valvario.catalog.spi.exception;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public enum CatalogErrorCode {
    /* Generic */
    GENERIC_ERROR(CatalogErrorCodeGroup.GENERIC, 1),
    INTERNAL_SERVER_ERROR(CatalogErrorCodeGroup.GENERIC, 2),
    BAD_REQUEST(CatalogErrorCodeGroup.GENERIC, 3),
    AUTHENTICATION_ERROR(CatalogErrorCodeGroup.GENERIC, 4),
    AUTHORIZATION_ERROR(CatalogErrorCodeGroup.GENERIC, 5),
    UNSUPPORTED_OPERATION(CatalogErrorCodeGroup.GENERIC, 6),
    UNPROCESSABLE_ENTITY(CatalogErrorCodeGroup.GENERIC, 7),
    CLIENT_ERROR(CatalogErrorCodeGroup.GENERIC, 8),
    SERVICE_UNAVAILABLE(CatalogErrorCodeGroup.GENERIC, 9),

    /* Principals */
    PRINCIPAL_DOESNT_EXIST(CatalogErrorCodeGroup.PRINCIPAL, 1),
    PRINCIPAL_ALREADY_EXISTS(CatalogErrorCodeGroup.PRINCIPAL, 2),
    ACCESS_TOKEN_DOESNT_EXIST(CatalogErrorCodeGroup.PRINCIPAL, 3),
    ROLE_DOESNT_EXIST(CatalogErrorCodeGroup.PRINCIPAL, 4),
    ROLE_ALREADY_GRANTED(CatalogErrorCodeGroup.PRINCIPAL, 5),
    ROLE_NOT_GRANTED(CatalogErrorCodeGroup.PRINCIPAL, 6),
    RECURSIVE_ROLE_GRANT(CatalogErrorCodeGroup.PRINCIPAL, 7),
    PRINCIPAL_IN_USE_EXCEPTION(CatalogErrorCodeGroup.PRINCIPAL, 8),

    /* FS */
    FILE_SYSTEM_DOESNT_EXIST(CatalogErrorCodeGroup.FILE_SYSTEM, 1),
    FILE_SYSTEM_ALREADY_EXISTS(CatalogErrorCodeGroup.FILE_SYSTEM, 2),
    FILE_SYSTEM_IN_USE(CatalogErrorCodeGroup.FILE_SYSTEM, 3),
    FILE_SYSTEM_STOPPING(CatalogErrorCodeGroup.FILE_SYSTEM, 4),

    /* Iceberg catalogs */
    ICEBERG_CATALOG_DOESNT_EXIST(CatalogErrorCodeGroup.ICEBERG_CATALOG, 1),
    ICEBERG_CATALOG_ALREADY_EXISTS(CatalogErrorCodeGroup.ICEBERG_CATALOG, 2),
    ICEBERG_CATALOG_IN_USE(CatalogErrorCodeGroup.ICEBERG_CATALOG, 3),

    /* Iceberg namespaces */
    ICEBERG_NAMESPACE_DOESNT_EXIST(CatalogErrorCodeGroup.ICEBERG_NAMESPACE, 1),
    ICEBERG_NAMESPACE_ALREADY_EXISTS(CatalogErrorCodeGroup.ICEBERG_NAMESPACE, 2),
    ICEBERG_NAMESPACE_NOT_EMPTY(CatalogErrorCodeGroup.ICEBERG_NAMESPACE, 3),

    /* Iceberg objects */
    ICEBERG_OBJECT_DOESNT_EXIST(CatalogErrorCodeGroup.ICEBERG_OBJECT, 1),
    ICEBERG_OBJECT_ALREADY_EXISTS(CatalogErrorCodeGroup.ICEBERG_OBJECT, 2),
    ICEBERG_OBJECT_COMMIT_FAILED(CatalogErrorCodeGroup.ICEBERG_OBJECT, 3);

    /**
     * This field is initialised after all enum constants are constructed, so the constructor must
     * not touch it.
     */
    private static final Map<Integer, CatalogErrorCode> CODE_MAP = new HashMap<>();

    static {
        // Filling the map also checks that codes are unique. A duplicate throws during class
        // initialisation, and the enum cannot then be loaded at all.
        for (CatalogErrorCode code : CatalogErrorCode.values()) {
            CatalogErrorCode previousCode = CODE_MAP.put(code.code, code);
            if (previousCode != null) {
                throw new IllegalStateException("Conflicting error codes: " + code + ", " + previousCode);
            }
        }
    }

    private final CatalogErrorCodeGroup group;
    private final int code;

    CatalogErrorCode(CatalogErrorCodeGroup group, int code) {
        this.group = group;
        // Combined code example: ICEBERG_NAMESPACE has code 101, so ICEBERG_NAMESPACE_DOESNT_EXIST
        // gets 101*1000+1 = 101001, and AUTHORIZATION_ERROR gets 1*1000+5 = 1005. A local number
        // of 1000 or more would run into the next group's range, which the static check would
        // report.
        this.code = group.getCode() * 1000 + code;
    }

    public CatalogErrorCodeGroup getGroup() {
        return group;
    }

    public int getCode() {
        return code;
    }

    public String getCodeCaption() {
        // Pads to eight digits, so AUTHORIZATION_ERROR (1005) gives "CCE-00001005".
        return String.format("CCE-%08d", code);
    }

    @Override
    public String toString() {
        // toString gives the caption rather than the constant name; use name() when the identifier
        // is wanted.
        return getCodeCaption();
    }

    /**
     * The strict variant throws IllegalArgumentException for a code that is not in the map.
     */
    public static CatalogErrorCode fromCode(int code) {
        Optional<CatalogErrorCode> res = fromCodeOrEmpty(code);
        if (res.isEmpty()) {
            throw new IllegalArgumentException("Unknown error code: " + code);
        }
        return res.get();
    }

    /**
     * Returns an empty Optional for an unknown code instead of throwing.
     */
    public static Optional<CatalogErrorCode> fromCodeOrEmpty(int code) {
        return Optional.ofNullable(CODE_MAP.get(code));
    }
}
