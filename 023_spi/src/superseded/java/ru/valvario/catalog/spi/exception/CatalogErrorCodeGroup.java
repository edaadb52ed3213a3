/*
 * Lists the error code groups, whose codes CatalogErrorCode multiplies by 1000. Loading fails with
 * IllegalStateException if two groups share a code.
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
	/**
	 * The Iceberg groups start at 101, so their global codes begin at 101000.
	 */
	ICEBERG_NAMESPACE(101),
	ICEBERG_OBJECT(102);

	CatalogErrorCodeGroup(int code) {
		this.code = code;
	}

	private final int code;

	public int getCode() {
		return code;
	}

	private static final Map<Integer, CatalogErrorCodeGroup> CODE_MAP = new HashMap<>();

	static {
		for (var code : CatalogErrorCodeGroup.values()) {
			var previousCode = CODE_MAP.put(code.code, code);
			if (previousCode != null) {
				throw new IllegalStateException("Conflicting error group code: " + code + ", " + previousCode);
			}
		}
	}
}
