/*
 * Node of the evaluation trace, holding a verdict and the evaluated children.
 */
package ru.valvario.catalog.core.security.authorization.check;

import java.util.List;

public record AuthorizationCheckResultStep(AuthorizationCheck check, boolean allowed, List<AuthorizationCheckResultStep> children) {
}
