package ru.valvario.catalog.core.maintenance.dsl;

/**
 * Definition of a function parameter in the maintenance trigger DSL.
 *
 * <p>Supports regular scalar arguments, predicate arguments and arguments with an inferred type.
 */
public sealed interface FunctionParameterDefinition permits FunctionArgumentDefinition, PredicateArgumentDefinition, InferredTypeArgumentDefinition {
    /**
     * Each permitted record satisfies this through its own name component.
     */
    String name();
}
