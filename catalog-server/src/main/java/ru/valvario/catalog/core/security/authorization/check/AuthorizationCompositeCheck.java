/*
 * Combines nested checks with AND or OR and records each evaluated child in a result step. prepare
 * recursively prepares every child and merges any child composite of the same type into this one,
 * so nested ORs become a single OR list. check then evaluates the children in order. When the
 * context asks for short-circuit, it stops at the first deciding child, and later children are
 * left out of the trace.
 */
package ru.valvario.catalog.core.security.authorization.check;

import com.google.common.base.Verify;

import java.util.ArrayList;
import java.util.List;

import ru.valvario.catalog.core.security.authorization.securable.InternalSecurable;

/** Composite checks that combines two or more nested checks. */
public class AuthorizationCompositeCheck implements AuthorizationCheck {
    private final Type type;
    private final List<AuthorizationCheck> checks;

    /** Return true when all of the provided checks return true. */
    static AuthorizationCompositeCheck and(List<AuthorizationCheck> checks) {
        return new AuthorizationCompositeCheck(Type.AND, checks);
    }

    /** Returns true when at least one of the provided checks returns true. */
    static AuthorizationCompositeCheck or(List<AuthorizationCheck> checks) {
        return new AuthorizationCompositeCheck(Type.OR, checks);
    }

    private AuthorizationCompositeCheck(Type type, List<AuthorizationCheck> checks) {
        // At least two checks are required. Flattening in prepare replaces one child with two or
        // more, so a prepared composite keeps this rule.
        Verify.verify(checks.size() > 1);
        this.type = type;
        this.checks = checks;
    }

    @Override
    public AuthorizationCheck prepare(InternalSecurable securable) {
        List<AuthorizationCheck> newChecks = new ArrayList<>(checks.size());
        for (AuthorizationCheck check : checks) {
            var newCheck = check.prepare(securable);
            // Example: in or(z, or(x, y)) the inner OR is merged, giving or(z, x, y). A prepared
            // dynamic check that yields all(a, b, target) stays nested under an OR because its
            // type differs.
            if (newCheck instanceof AuthorizationCompositeCheck newCompositeCheck && newCompositeCheck.type == type) {
                newChecks.addAll(newCompositeCheck.checks);
            } else {
                newChecks.add(newCheck);
            }
        }
        return new AuthorizationCompositeCheck(type, newChecks);
    }

    @Override
    public AuthorizationCheckResultStep check(AuthorizationCheckContext context) {
        List<AuthorizationCheckResultStep> children = new ArrayList<>(checks.size());

        // AND starts true and flips on the first denial; OR starts false and flips on the first
        // grant. Without short-circuit every child still runs, so the trace is complete for
        // check-access reporting.
        boolean result = switch (type) {
            case AND -> {
                boolean andResult = true;
                for (AuthorizationCheck check : checks) {
                    var childResult = check.check(context);
                    children.add(childResult);
                    if (!childResult.allowed()) {
                        andResult = false;
                        if (context.shortCircuit()) {
                            break;
                        }
                    }
                }
                yield andResult;
            }
            case OR -> {
                boolean orResult = false;
                for (AuthorizationCheck check : checks) {
                    var childResult = check.check(context);
                    children.add(childResult);
                    if (childResult.allowed()) {
                        orResult = true;
                        if (context.shortCircuit()) {
                            break;
                        }
                    }
                }
                yield orResult;
            }
        };

        return new AuthorizationCheckResultStep(this, result, children);
    }

    @Override
    public String descriptor(InternalSecurable securable) {
        // The descriptor gives only the caption "all" or "any", while toString also lists the
        // children.
        return type.caption();
    }

    @Override
    public String toString() {
        return type.caption + "(" + checks + ")";
    }

    public enum Type {
        AND("all"),
        OR("any");

        private final String caption;

        Type(String caption) {
            this.caption = caption;
        }

        private String caption() {
            return caption;
        }
    }
}
