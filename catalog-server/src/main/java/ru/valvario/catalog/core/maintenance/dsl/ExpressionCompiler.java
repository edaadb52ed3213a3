package ru.valvario.catalog.core.maintenance.dsl;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;

import static java.util.Objects.requireNonNull;

/**
 * Compiles trigger conditions against a fixed set of variables and functions. A condition is
 * parsed, turned into a typed tree by AstBuilder and must have type BOOLEAN. Instances are
 * immutable and can be shared between threads.
 */
public final class ExpressionCompiler {
    /**
     * Turns the first lexer or parser error into a CompilationException with a one-based line and
     * column.
     */
    private static final BaseErrorListener THROWING_ERROR_LISTENER = new BaseErrorListener() {
        @Override
        public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line, int charPositionInLine, String message, RecognitionException e) {
            throw new CompilationException(message, line, charPositionInLine + 1);
        }
    };

    private final Map<String, VariableDefinition> variables;
    private final Map<String, FunctionDefinition> functions;

    private ExpressionCompiler(Map<String, VariableDefinition> variables, Map<String, FunctionDefinition> functions) {
        this.variables = variables;
        this.functions = functions;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Throws CompilationException on a syntax error, an unknown name, a type mismatch or a
     * condition that is not BOOLEAN.
     */
    public CompiledExpression compile(String source) {
        requireNonNull(source, "source is null");
        var lexer = new MaintenanceTriggerDSLLexer(CharStreams.fromString(source));
        lexer.removeErrorListeners();
        lexer.addErrorListener(THROWING_ERROR_LISTENER);
        var parser = new MaintenanceTriggerDSLParser(new CommonTokenStream(lexer));
        parser.removeErrorListeners();
        parser.addErrorListener(THROWING_ERROR_LISTENER);
        var tree = parser.standaloneExpression();

        // AstBuilder keeps lambda scope in fields, so each compilation gets its own.
        var expression = new AstBuilder(variables, functions).visit(tree);
        if (expression.type() != ExpressionType.BOOLEAN) {
            throw new CompilationException(String.format("Condition must evaluate to BOOLEAN but got %s", expression.type()));
        }
        return new CompiledExpression(source, expression, functions);
    }

    public static final class Builder {
        private final ImmutableMap.Builder<String, VariableDefinition> variables = ImmutableMap.builder();
        private final ImmutableMap.Builder<String, FunctionDefinition> functions = ImmutableMap.builder();

        private Builder() {
        }

        public Builder variable(String name, ExpressionType type) {
            variables.put(name, new VariableDefinition(name, type));
            return this;
        }

        /**
         * A function without an implementation must be bound through ExpressionBindings for each
         * evaluation that calls it.
         */
        public Builder function(FunctionDefinition function) {
            functions.put(function.name(), function);
            return this;
        }

        /**
         * Throws IllegalArgumentException when a variable or function name is given twice.
         */
        public ExpressionCompiler build() {
            return new ExpressionCompiler(variables.buildOrThrow(), functions.buildOrThrow());
        }
    }
}
