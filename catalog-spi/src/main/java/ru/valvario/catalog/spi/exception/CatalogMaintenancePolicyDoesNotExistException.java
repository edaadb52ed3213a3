/*
 * Signals a missing maintenance policy, carrying the MAINTENANCE_POLICY_DOESNT_EXIST code and the
 * policy name under the policy-name details key.
 */
package ru.valvario.catalog.spi.exception;

import java.util.Map;

public class CatalogMaintenancePolicyDoesNotExistException extends CatalogException {

    public static final String PROPERTY_POLICY_NAME = "policy-name";

    /**
     * The name appears twice: quoted in the message and as the only details entry; Map.of makes a
     * null name throw NullPointerException.
     */
    public CatalogMaintenancePolicyDoesNotExistException(String policyName) {
        super(
                CatalogErrorCode.MAINTENANCE_POLICY_DOESNT_EXIST,
                String.format("Maintenance policy \"%s\" does not exist", policyName),
                Map.of(PROPERTY_POLICY_NAME, policyName)
        );
    }

    public CatalogMaintenancePolicyDoesNotExistException(String message, Map<String, String> details) {
        super(CatalogErrorCode.MAINTENANCE_POLICY_DOESNT_EXIST, message, details);
    }

}
