package ru.valvario.catalog.core.maintenance.dsl;

/**
 * Return type specification for functions.
 *
 * <p>Functions can have fixed return types or inferred from arguments.
 */
public sealed interface ReturnTypeDefinition {

    /**
     * Fixed return type.
     */
    record Fixed(ExpressionType type) implements ReturnTypeDefinition {}

    /**
     * Return type inferred from the argument at the given index at call site.
     */
    record InferredFromArgument(int argumentIndex) implements ReturnTypeDefinition {
    }
}
