/*
 * Adapts an AuthenticationContext to java.security.Principal. The principal's name is the context
 * subject's name, toString adds the actor when the context is impersonated, and equality and
 * hashing delegate to the context.
 */
package ru.valvario.catalog.server.security;

import java.security.Principal;
import java.util.Objects;

import ru.valvario.catalog.core.principal.AuthenticationContext;

public class CatalogPrincipal
        implements Principal {
    private final AuthenticationContext context;

    public CatalogPrincipal(AuthenticationContext context) {
        // There is no null check here; getName, toString and hashCode all dereference context.
        this.context = context;
    }

    public AuthenticationContext context() {
        return context;
    }

    @Override
    public String getName() {
        return context.subject().name();
    }

    @Override
    public String toString() {
        // For an impersonated context this renders as "subject (via actor)"; for example, subject
        // reader acting through batch gives "reader (via batch)".
        String subject = context.subject().name();
        if (context.isImpersonated()) {
            String actor = context.actor().name();
            return subject + " (via " + actor + ")";
        }
        return subject;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing getClass means a subclass instance is never equal to a CatalogPrincipal, which
        // keeps equals symmetric.
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }
        CatalogPrincipal that = (CatalogPrincipal) o;
        // Two principals are equal exactly when their contexts are equal, which matches hashCode
        // returning context.hashCode().
        return Objects.equals(context, that.context());
    }

    @Override
    public int hashCode() {
        return context.hashCode();
    }
}
