package ru.valvario.catalog.core.security.authorization.check;

import ru.valvario.catalog.core.security.authorization.securable.InternalSecurable;

/** Base interface that all authorization checks are based on. */
public interface AuthorizationCheck {
    /**
     * Converts check into the runtime form. It allows to resolve static checks to avoid dynamic behavior at runtime.
     *
     * @param securable target securable
     * @return prepared check that is suitable for execution
     */
    AuthorizationCheck prepare(InternalSecurable securable);

    /**
     * Executes authorization check for the provided context.
     *
     * @param context authorization check context
     * @return authorization result step containing boolean result and sub-steps if any
     */
    AuthorizationCheckResultStep check(AuthorizationCheckContext context);

    /**
     * @param securable target securable
     * @return printable description of the check
     */
    String descriptor(InternalSecurable securable);
}
