/*
 * An unchecked wrapper that carries another RuntimeException as its cause, which getOriginalCause
 * returns cast back to RuntimeException.
 */
package ru.valvario.catalog.store;

public class NestedStoreException
        extends RuntimeException {
    public NestedStoreException(RuntimeException originalCause) {
        super(originalCause);
    }

    public RuntimeException getOriginalCause() {
        // The cast holds because the single constructor accepts only a RuntimeException as the
        // cause.
        return (RuntimeException) getCause();
    }
}
