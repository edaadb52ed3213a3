package ru.valvario.catalog.core.principal;

import static java.util.Objects.requireNonNull;

/**
 * The principal names a signed JWT carries: the actor that holds the token and the subject it
 * acts for. Both are the same name for a token without impersonation.
 */
public record JwtCredentials(
        String actor,
        String subject)
{
    public JwtCredentials
    {
        requireNonNull(actor, "actor is null");
        requireNonNull(subject, "subject is null");
    }
}
