/*
 * Enumerates catalog error codes. Each constant pairs a CatalogErrorCodeGroup with a number local
 * to that group and folds both into one global int. On class load every constant is indexed by
 * that int, so fromCode and fromCodeOrEmpty can map numbers back to constants. A clash between two
 * constants aborts loading.
 */
package ru.valvario.catalog.spi.exception;

import static ru.valvario.catalog.spi.exception.CatalogErrorCodeGroup.*;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public enum CatalogErrorCode {

	GENERIC_ERROR(GENERIC, 1),
	INTERNAL_SERVER_ERROR(GENERIC, 2),
	BAD_REQUEST(GENERIC, 3),
	AUTHENTICATION_ERROR(GENERIC, 4),
	AUTHORIZATION_ERROR(GENERIC, 5),
	UNSUPPORTED_OPERATION(GENERIC, 6),
	UNPROCESSABLE_ENTITY(GENERIC, 7),
	CLIENT_ERROR(GENERIC, 8),
	SERVICE_UNAVAILABLE(GENERIC, 9),

	PRINCIPAL_DOESNT_EXIST(PRINCIPAL, 1),
	PRINCIPAL_ALREADY_EXISTS(PRINCIPAL, 2),
	ACCESS_TOKEN_DOESNT_EXIST(PRINCIPAL, 3),
	ROLE_DOESNT_EXIST(PRINCIPAL, 4),
	ROLE_ALREADY_GRANTED(PRINCIPAL, 5),
	ROLE_NOT_GRANTED(PRINCIPAL, 6),
	RECURSIVE_ROLE_GRANT(PRINCIPAL, 7),
	PRINCIPAL_IN_USE_EXCEPTION(PRINCIPAL, 8),

	FILE_SYSTEM_DOESNT_EXIST(FILE_SYSTEM, 1),
	FILE_SYSTEM_ALREADY_EXISTS(FILE_SYSTEM, 2),
	FILE_SYSTEM_IN_USE(FILE_SYSTEM, 3),
	FILE_SYSTEM_STOPPING(FILE_SYSTEM, 4),
	FILE_SYSTEM_CHECK_ERROR(FILE_SYSTEM, 5),

	ICEBERG_CATALOG_DOESNT_EXIST(ICEBERG_CATALOG, 1),
	ICEBERG_CATALOG_ALREADY_EXISTS(ICEBERG_CATALOG, 2),
	ICEBERG_CATALOG_IN_USE(ICEBERG_CATALOG, 3),
	ICEBERG_CATALOG_CHECK_ERROR(ICEBERG_CATALOG, 4),

	ICEBERG_NAMESPACE_DOESNT_EXIST(ICEBERG_NAMESPACE, 1),
	ICEBERG_NAMESPACE_ALREADY_EXISTS(ICEBERG_NAMESPACE, 2),
	ICEBERG_NAMESPACE_NOT_EMPTY(ICEBERG_NAMESPACE, 3),

	OBJECT_GROUP_DOESNT_EXIST(OBJECT_GROUP, 1),
	OBJECT_GROUP_ALREADY_EXISTS(OBJECT_GROUP, 2),
	OBJECT_GROUP_IN_USE(OBJECT_GROUP, 3),
	OBJECT_GROUP_ITEM_DOESNT_EXIST(OBJECT_GROUP, 4),

	ICEBERG_OBJECT_DOESNT_EXIST(ICEBERG_OBJECT, 1),
	ICEBERG_OBJECT_ALREADY_EXISTS(ICEBERG_OBJECT, 2),
	ICEBERG_OBJECT_COMMIT_FAILED(ICEBERG_OBJECT, 3),

	MAINTENANCE_OPERATION_DOESNT_EXIST(MAINTENANCE_OPERATION, 1),

	COMPUTE_ENGINE_DOESNT_EXIST(COMPUTE_ENGINE, 1),
	COMPUTE_ENGINE_ALREADY_EXISTS(COMPUTE_ENGINE, 2),
	COMPUTE_ENGINE_STOPPING(COMPUTE_ENGINE, 3),
	COMPUTE_ENGINE_CHECK_ERROR(COMPUTE_ENGINE, 4);

	CatalogErrorCode(CatalogErrorCodeGroup group, int code) {
		this.group = group;
		// The global code is the group code times 1000 plus the local code:
		// FILE_SYSTEM_CHECK_ERROR gives 3*1000+5 = 3005 and ICEBERG_NAMESPACE_NOT_EMPTY gives
		// 101*1000+3 = 101003. A local code of 1000 or more would spill into another group's
		// range.
		this.code = group.getCode() * 1_000 + code;
	}

	private final CatalogErrorCodeGroup group;

	private final int code;

	public CatalogErrorCodeGroup getGroup() {
		return group;
	}

	public int getCode() {
		return code;
	}

	public String getCodeCaption() {
		// The code is zero-padded to eight digits, so 3005 prints as CCE-00003005.
		return String.format("CCE-%08d", code);
	}

	/**
	 * Constants print as their caption, so the conflict message below shows captions rather than
	 * constant names.
	 */
	public String toString() {
		return getCodeCaption();
	}

	/**
	 * Throws IllegalArgumentException for a number no constant owns; fromCodeOrEmpty returns an
	 * empty Optional instead.
	 */
	public static CatalogErrorCode fromCode(int code) {
		var res = fromCodeOrEmpty(code);
		if (res.isEmpty()) {
			throw new IllegalArgumentException("Unknown error code: " + code);
		}
		return res.get();
	}

	public static Optional<CatalogErrorCode> fromCodeOrEmpty(int code) {
		return Optional.ofNullable(CODE_MAP.get(code));
	}

	/**
	 * The static block fills this map rather than the constructor, because enum constants are
	 * built before this field is initialized.
	 */
	private static final Map<Integer, CatalogErrorCode> CODE_MAP = new HashMap<>();

	static {
		for (var code : CatalogErrorCode.values()) {
			var previousCode = CODE_MAP.put(code.code, code);
			// Two constants with the same global code throw here and the enum fails to initialize;
			// for example, GENERIC local 1001 and PRINCIPAL local 1 both give 2001.
			if (previousCode != null) {
				throw new IllegalStateException("Conflicting error codes: " + code + ", " + previousCode);
			}
		}
	}
}
