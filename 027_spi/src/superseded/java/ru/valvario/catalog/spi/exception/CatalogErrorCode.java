/*
 * Defines the catalog's error codes as enum constants, each pairing a CatalogErrorCodeGroup with a
 * sub-code, and resolves numeric codes back to constants. The constructor folds the group and
 * sub-code into one integer. The static block indexes every constant by that integer and fails
 * class loading on a clash, and fromCode and fromCodeOrEmpty look codes up in that index.
 * getCodeCaption renders the integer as the text used in exception messages and in toString.
 */
package ru.valvario.catalog.spi.exception;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public enum CatalogErrorCode {

    GENERIC_ERROR(CatalogErrorCodeGroup.GENERIC, 1),
    INTERNAL_SERVER_ERROR(CatalogErrorCodeGroup.GENERIC, 2),
    BAD_REQUEST(CatalogErrorCodeGroup.GENERIC, 3),
    AUTHENTICATION_ERROR(CatalogErrorCodeGroup.GENERIC, 4),
    AUTHORIZATION_ERROR(CatalogErrorCodeGroup.GENERIC, 5),
    UNSUPPORTED_OPERATION(CatalogErrorCodeGroup.GENERIC, 6),
    UNPROCESSABLE_ENTITY(CatalogErrorCodeGroup.GENERIC, 7),
    CLIENT_ERROR(CatalogErrorCodeGroup.GENERIC, 8),
    SERVICE_UNAVAILABLE(CatalogErrorCodeGroup.GENERIC, 9),

    PRINCIPAL_DOESNT_EXIST(CatalogErrorCodeGroup.PRINCIPAL, 1),
    PRINCIPAL_ALREADY_EXISTS(CatalogErrorCodeGroup.PRINCIPAL, 2),
    ACCESS_TOKEN_DOESNT_EXIST(CatalogErrorCodeGroup.PRINCIPAL, 3),
    RECURSIVE_ROLE_GRANT(CatalogErrorCodeGroup.PRINCIPAL, 4),
    PRINCIPAL_IN_USE_EXCEPTION(CatalogErrorCodeGroup.PRINCIPAL, 5),

    FILE_SYSTEM_DOESNT_EXIST(CatalogErrorCodeGroup.FILE_SYSTEM, 1),
    FILE_SYSTEM_ALREADY_EXISTS(CatalogErrorCodeGroup.FILE_SYSTEM, 2),
    FILE_SYSTEM_IN_USE(CatalogErrorCodeGroup.FILE_SYSTEM, 3),
    FILE_SYSTEM_STOPPING(CatalogErrorCodeGroup.FILE_SYSTEM, 4),
    FILE_SYSTEM_CHECK_ERROR(CatalogErrorCodeGroup.FILE_SYSTEM, 5),

    ICEBERG_CATALOG_DOESNT_EXIST(CatalogErrorCodeGroup.ICEBERG_CATALOG, 1),
    ICEBERG_CATALOG_ALREADY_EXISTS(CatalogErrorCodeGroup.ICEBERG_CATALOG, 2),
    ICEBERG_CATALOG_IN_USE(CatalogErrorCodeGroup.ICEBERG_CATALOG, 3),
    ICEBERG_CATALOG_CHECK_ERROR(CatalogErrorCodeGroup.ICEBERG_CATALOG, 4),

    ICEBERG_NAMESPACE_DOESNT_EXIST(CatalogErrorCodeGroup.ICEBERG_NAMESPACE, 1),
    ICEBERG_NAMESPACE_ALREADY_EXISTS(CatalogErrorCodeGroup.ICEBERG_NAMESPACE, 2),
    ICEBERG_NAMESPACE_NOT_EMPTY(CatalogErrorCodeGroup.ICEBERG_NAMESPACE, 3),

    OBJECT_GROUP_DOESNT_EXIST(CatalogErrorCodeGroup.OBJECT_GROUP, 1),
    OBJECT_GROUP_ALREADY_EXISTS(CatalogErrorCodeGroup.OBJECT_GROUP, 2),
    OBJECT_GROUP_IN_USE(CatalogErrorCodeGroup.OBJECT_GROUP, 3),
    OBJECT_GROUP_ITEM_DOESNT_EXIST(CatalogErrorCodeGroup.OBJECT_GROUP, 4),

    ICEBERG_OBJECT_DOESNT_EXIST(CatalogErrorCodeGroup.ICEBERG_OBJECT, 1),
    ICEBERG_OBJECT_ALREADY_EXISTS(CatalogErrorCodeGroup.ICEBERG_OBJECT, 2),
    ICEBERG_OBJECT_COMMIT_FAILED(CatalogErrorCodeGroup.ICEBERG_OBJECT, 3),

    MAINTENANCE_OPERATION_DOESNT_EXIST(CatalogErrorCodeGroup.MAINTENANCE_OPERATION, 1),

    MAINTENANCE_JOB_DOESNT_EXIST(CatalogErrorCodeGroup.MAINTENANCE_JOB, 1),
    MAINTENANCE_JOB_ALREADY_EXIST(CatalogErrorCodeGroup.MAINTENANCE_JOB, 2),

    COMPUTE_ENGINE_DOESNT_EXIST(CatalogErrorCodeGroup.COMPUTE_ENGINE, 1),
    COMPUTE_ENGINE_ALREADY_EXISTS(CatalogErrorCodeGroup.COMPUTE_ENGINE, 2),
    COMPUTE_ENGINE_STOPPING(CatalogErrorCodeGroup.COMPUTE_ENGINE, 3),
    COMPUTE_ENGINE_CHECK_ERROR(CatalogErrorCodeGroup.COMPUTE_ENGINE, 4),

    ;

    /**
     * Index from composite code to constant, filled once in the static block and only read
     * afterwards.
     */
    private static final Map<Integer, CatalogErrorCode> CODE_MAP;

    static {
        CODE_MAP = new HashMap<>();
        for (CatalogErrorCode code : values()) {
            // Enum constants are built before this block runs, so every composite code is already
            // final here. For a duplicate code, put returns the earlier constant and the block
            // aborts class initialization, which callers see as ExceptionInInitializerError.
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
        // The composite is the group code times 1000 plus the sub-code:
        // ICEBERG_NAMESPACE_NOT_EMPTY gives 101 * 1000 + 3 = 101003. A sub-code of 1000 or more
        // would spill into the next group's range; GENERIC with 1001 would equal PRINCIPAL with 1,
        // both 2001.
        this.code = group.getCode() * 1_000 + code;
    }

    /**
     * Strict lookup of a composite code such as 3004. It throws IllegalArgumentException for any
     * value no constant holds, including a bare sub-code like 4.
     */
    public static CatalogErrorCode fromCode(int code) {
        Optional<CatalogErrorCode> res = fromCodeOrEmpty(code);
        if (res.isEmpty()) {
            throw new IllegalArgumentException("Unknown error code: " + code);
        } else {
            return res.get();
        }
    }

    public static Optional<CatalogErrorCode> fromCodeOrEmpty(int code) {
        return Optional.ofNullable(CODE_MAP.get(code));
    }

    public CatalogErrorCodeGroup getGroup() {
        return group;
    }

    public int getCode() {
        return code;
    }

    public String getCodeCaption() {
        // Zero-padded to eight digits: 1005 becomes CCE-00001005 and 101003 becomes CCE-00101003.
        return String.format("CCE-%08d", code);
    }

    @Override
    public String toString() {
        return getCodeCaption();
    }
}
