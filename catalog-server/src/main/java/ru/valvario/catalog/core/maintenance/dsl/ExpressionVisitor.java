package ru.valvario.catalog.core.maintenance.dsl;

/**
 * Visitor interface for traversing expression AST.
 *
 * <p>Default implementations return null. Override only the methods you need.
 *
 * @param <R> visitor result type
 */
public interface ExpressionVisitor<R> {

    /**
     * Visits a literal node.
     */
    default R visitLiteral(ExpressionNode.Literal node) { return null; }

    /**
     * Visits a variable reference node.
     */
    default R visitVariable(ExpressionNode.Variable node) { return null; }

    /**
     * Visits a function call node.
     */
    default R visitFunctionCall(ExpressionNode.FunctionCall node) { return null; }

    /**
     * Visits a unary expression node.
     */
    default R visitUnaryOp(ExpressionNode.UnaryExpression node) { return null; }

    /**
     * Visits a binary expression node.
     */
    default R visitBinaryOp(ExpressionNode.BinaryExpression node) { return null; }

    /**
     * Visits a logical expression node.
     */
    default R visitLogicalExpression(ExpressionNode.LogicalExpression node) { return null; }

    /**
     * Visits a predicate expression node.
     */
    default R visitPredicateExpression(ExpressionNode.PredicateExpression node) { return null; }
}
