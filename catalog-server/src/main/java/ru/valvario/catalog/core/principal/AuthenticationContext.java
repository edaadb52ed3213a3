package ru.valvario.catalog.core.principal;

import static java.util.Objects.requireNonNull;

/**
 * Who makes a request. The actor is the principal that authenticated; the subject is the
 * principal the request acts for. They are the same principal unless the actor impersonates the
 * subject.
 */
public record AuthenticationContext(
        AuthenticatedPrincipal actor,
        AuthenticatedPrincipal subject)
{
    public AuthenticationContext
    {
        requireNonNull(actor, "actor is null");
        requireNonNull(subject, "subject is null");
    }

    public boolean isImpersonated()
    {
        return !actor.id().equals(subject.id());
    }
}
