package ru.valvario.catalog.core.maintenance.dsl;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Set;

import static java.util.Objects.requireNonNull;

/**
 * Typed expression tree built by AstBuilder. Every node knows the type of its value.
 */
public sealed interface ExpressionNode {
    ExpressionType type();

    <R> R accept(ExpressionVisitor<R> visitor);

    enum LogicalOperator {
        AND,
        OR
    }

    enum UnaryOperator {
        NOT,
        NEGATE
    }

    enum BinaryOperator {
        EQUAL,
        NOT_EQUAL,
        GREATER_THAN,
        GREATER_THAN_OR_EQUAL,
        LESS_THAN,
        LESS_THAN_OR_EQUAL,
        ADD,
        SUBTRACT,
        MULTIPLY,
        DIVIDE
    }

    /**
     * How a value is written in the source, and so how it is shown back to the user.
     */
    enum LiteralFormat {
        PLAIN,
        DATA_SIZE,
        DURATION
    }

    /**
     * A constant. Data size literals hold bytes and duration literals milliseconds.
     */
    record Literal(Object value, ExpressionType type, LiteralFormat format) implements ExpressionNode {
        public Literal {
            requireNonNull(value, "value is null");
            requireNonNull(type, "type is null");
            requireNonNull(format, "format is null");
        }

        public Literal(Object value, ExpressionType type) {
            this(value, type, LiteralFormat.PLAIN);
        }

        @Override
        public <R> R accept(ExpressionVisitor<R> visitor) {
            return visitor.visitLiteral(this);
        }
    }

    /**
     * A top-level variable, or, when predicateParameterField is true, a field of the lambda
     * parameter of a predicate.
     */
    record Variable(String name, ExpressionType type, boolean predicateParameterField) implements ExpressionNode {
        public Variable {
            requireNonNull(name, "name is null");
            requireNonNull(type, "type is null");
        }

        @Override
        public <R> R accept(ExpressionVisitor<R> visitor) {
            return visitor.visitVariable(this);
        }
    }

    /**
     * A function call. withinPredicate is true for a call inside a predicate lambda body.
     */
    record FunctionCall(String name, List<ExpressionNode> arguments, ExpressionType type, boolean withinPredicate) implements ExpressionNode {
        public FunctionCall {
            requireNonNull(name, "name is null");
            arguments = ImmutableList.copyOf(arguments);
            requireNonNull(type, "type is null");
        }

        @Override
        public <R> R accept(ExpressionVisitor<R> visitor) {
            return visitor.visitFunctionCall(this);
        }
    }

    record UnaryExpression(UnaryOperator operator, ExpressionNode operand, ExpressionType type) implements ExpressionNode {
        public UnaryExpression {
            requireNonNull(operator, "operator is null");
            requireNonNull(operand, "operand is null");
            requireNonNull(type, "type is null");
        }

        @Override
        public <R> R accept(ExpressionVisitor<R> visitor) {
            return visitor.visitUnaryOp(this);
        }
    }

    record BinaryExpression(BinaryOperator operator, ExpressionNode left, ExpressionNode right, ExpressionType type) implements ExpressionNode {
        public BinaryExpression {
            requireNonNull(operator, "operator is null");
            requireNonNull(left, "left is null");
            requireNonNull(right, "right is null");
            requireNonNull(type, "type is null");
        }

        @Override
        public <R> R accept(ExpressionVisitor<R> visitor) {
            return visitor.visitBinaryOp(this);
        }
    }

    /**
     * BOOLEAN terms joined by one operator, evaluated in list order with short-circuit.
     */
    record LogicalExpression(LogicalOperator operator, List<ExpressionNode> terms) implements ExpressionNode {
        public LogicalExpression {
            requireNonNull(operator, "operator is null");
            terms = ImmutableList.copyOf(terms);
        }

        @Override
        public ExpressionType type() {
            return ExpressionType.BOOLEAN;
        }

        @Override
        public <R> R accept(ExpressionVisitor<R> visitor) {
            return visitor.visitLogicalExpression(this);
        }
    }

    /**
     * The BOOLEAN body of a lambda passed to a predicate parameter, with the names of the fields
     * of the lambda parameter.
     */
    record PredicateExpression(ExpressionNode innerExpression, Set<String> boundVariableNames) implements ExpressionNode {
        public PredicateExpression {
            requireNonNull(innerExpression, "innerExpression is null");
            boundVariableNames = ImmutableSet.copyOf(boundVariableNames);
        }

        @Override
        public ExpressionType type() {
            return ExpressionType.PREDICATE;
        }

        @Override
        public <R> R accept(ExpressionVisitor<R> visitor) {
            return visitor.visitPredicateExpression(this);
        }
    }
}
