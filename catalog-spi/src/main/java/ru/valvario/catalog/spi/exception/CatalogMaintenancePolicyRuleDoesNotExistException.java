/*
 * Signals that a maintenance policy has no rule with the given UUID, carrying the
 * MAINTENANCE_POLICY_RULE_DOESNT_EXIST code and both identifiers in details.
 */
package ru.valvario.catalog.spi.exception;

import java.util.Map;
import java.util.UUID;

public class CatalogMaintenancePolicyRuleDoesNotExistException extends CatalogException {

    public static final String PROPERTY_POLICY_NAME = "policy-name";
    /**
     * The constant name says ITEM, but the key it writes is rule-id.
     */
    public static final String PROPERTY_ITEM_ID = "rule-id";

    /**
     * Both values go into the message and into a two-entry details map; a null ruleId fails on
     * toString and a null policyName fails in Map.of, each with NullPointerException.
     */
    public CatalogMaintenancePolicyRuleDoesNotExistException(String policyName, UUID ruleId) {
        super(
                CatalogErrorCode.MAINTENANCE_POLICY_RULE_DOESNT_EXIST,
                String.format("Maintenance policy \"%s\" rule \"%s\" does not exist", policyName, ruleId),
                Map.of(
                        PROPERTY_POLICY_NAME, policyName,
                        PROPERTY_ITEM_ID, ruleId.toString()
                )
        );
    }

    /**
     * Callers supply their own message and details while the error code stays fixed.
     */
    public CatalogMaintenancePolicyRuleDoesNotExistException(String message, Map<String, String> details) {
        super(CatalogErrorCode.MAINTENANCE_POLICY_RULE_DOESNT_EXIST, message, details);
    }
}
