/*
 * Authorization error, code 1005 (caption CCE-00001005), built from a principal and privilege name
 * or from a given message and details.
 */
package ru.valvario.catalog.spi.exception;

import java.util.Map;

public class CatalogAuthorizationException extends CatalogException {

	public static final String PROPERTY_PRIVILEGE_NAME = "privilege-name";

	/**
	 * Only the privilege goes into details, since the principal appears only in the text; a null
	 * privilege makes Map.of throw NullPointerException.
	 */
	public CatalogAuthorizationException(String principalName, String privilegeName) {
		super(
				CatalogErrorCode.AUTHORIZATION_ERROR,
				String.format("Insufficient privilege \"%s\" for principal \"%s\"", privilegeName, principalName),
				Map.of(PROPERTY_PRIVILEGE_NAME, privilegeName));
	}

	public CatalogAuthorizationException(String message, Map<String, String> details) {
		super(CatalogErrorCode.AUTHORIZATION_ERROR, message, details);
	}
}
