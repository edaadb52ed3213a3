/*
 * Declares a single boolean check on an event-listener securable, so it can be written as a
 * lambda.
 */
package ru.valvario.catalog.core.security.authorization.predicate;

import ru.valvario.catalog.core.security.authorization.securable.EventListenerInternalSecurable;

@FunctionalInterface
public interface AuthorizerEventListenerPredicate {
    boolean test(EventListenerInternalSecurable securable);
}
