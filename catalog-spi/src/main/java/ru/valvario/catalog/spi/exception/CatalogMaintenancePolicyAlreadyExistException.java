/*
 * Signals that a maintenance policy name is already taken, carrying the
 * MAINTENANCE_POLICY_ALREADY_EXIST code and the name under a fixed details key.
 */
package ru.valvario.catalog.spi.exception;

import java.util.Map;

public class CatalogMaintenancePolicyAlreadyExistException extends CatalogException {

    /**
     * The policy-name key matches the one in CatalogMaintenancePolicyDoesNotExistException, so
     * readers of details can treat both alike.
     */
    public static final String PROPERTY_POLICY_NAME = "policy-name";

    /**
     * Map.of rejects null values, so a null policyName throws NullPointerException here.
     */
    public CatalogMaintenancePolicyAlreadyExistException(String policyName) {
        super(
                CatalogErrorCode.MAINTENANCE_POLICY_ALREADY_EXIST,
                String.format("Maintenance policy \"%s\" already exist", policyName),
                Map.of(PROPERTY_POLICY_NAME, policyName)
        );
    }

    public CatalogMaintenancePolicyAlreadyExistException(String message, Map<String, String> details) {
        super(CatalogErrorCode.MAINTENANCE_POLICY_ALREADY_EXIST, message, details);
    }

}
