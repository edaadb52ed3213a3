package ru.valvario.catalog.core.maintenance.dsl;

import java.util.List;
import java.util.Optional;

/**
 * Function definition with an optional implementation.
 *
 * @param name           the function name
 * @param returnType     either a fixed type or inferred from an argument
 * @param arguments      list of function arguments
 * @param implementation the function executor, if present
 */
public record FunctionDefinition(
        String name,
        ReturnTypeDefinition returnType,
        List<FunctionParameterDefinition> arguments,
        Optional<ExpressionFunction> implementation
) {

    /**
     * Creates a definition with a fixed return type and the given implementation.
     */
    public FunctionDefinition(
            String name,
            ExpressionType returnType,
            List<FunctionParameterDefinition> arguments,
            ExpressionFunction implementation
    ) {
        // Optional.of throws NullPointerException on a null implementation, so a definition
        // without one must use the canonical constructor with Optional.empty(); the return type is
        // always wrapped as Fixed.
        this(name, new ReturnTypeDefinition.Fixed(returnType), arguments, Optional.of(implementation));
    }
}
