package ru.valvario.catalog.core.maintenance.dsl;

/**
 * Regular scalar argument.
 */
public record FunctionArgumentDefinition(
        String name,
        ExpressionType type
) implements FunctionParameterDefinition {}
