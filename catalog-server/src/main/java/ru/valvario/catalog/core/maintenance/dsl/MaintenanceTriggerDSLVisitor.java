package ru.valvario.catalog.core.maintenance.dsl;

import org.antlr.v4.runtime.tree.ParseTreeVisitor;

/**
 * This interface defines a complete generic visitor for a parse tree produced
 * by {@link MaintenanceTriggerDSLParser}.
 *
 * @param <T> The return type of the visit operation. Use {@link Void} for
 * operations with no return type.
 */
public interface MaintenanceTriggerDSLVisitor<T> extends ParseTreeVisitor<T> {
	/**
	 * Visit a parse tree produced by {@link MaintenanceTriggerDSLParser#standaloneExpression}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitStandaloneExpression(MaintenanceTriggerDSLParser.StandaloneExpressionContext ctx);
	/**
	 * Visit a parse tree produced by {@link MaintenanceTriggerDSLParser#expression}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExpression(MaintenanceTriggerDSLParser.ExpressionContext ctx);
	/**
	 * Visit a parse tree produced by {@link MaintenanceTriggerDSLParser#orExpression}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitOrExpression(MaintenanceTriggerDSLParser.OrExpressionContext ctx);
	/**
	 * Visit a parse tree produced by {@link MaintenanceTriggerDSLParser#andExpression}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitAndExpression(MaintenanceTriggerDSLParser.AndExpressionContext ctx);
	/**
	 * Visit a parse tree produced by {@link MaintenanceTriggerDSLParser#equalityExpression}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitEqualityExpression(MaintenanceTriggerDSLParser.EqualityExpressionContext ctx);
	/**
	 * Visit a parse tree produced by {@link MaintenanceTriggerDSLParser#comparisonExpression}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitComparisonExpression(MaintenanceTriggerDSLParser.ComparisonExpressionContext ctx);
	/**
	 * Visit a parse tree produced by {@link MaintenanceTriggerDSLParser#additionExpression}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitAdditionExpression(MaintenanceTriggerDSLParser.AdditionExpressionContext ctx);
	/**
	 * Visit a parse tree produced by {@link MaintenanceTriggerDSLParser#multiplicationExpression}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitMultiplicationExpression(MaintenanceTriggerDSLParser.MultiplicationExpressionContext ctx);
	/**
	 * Visit a parse tree produced by {@link MaintenanceTriggerDSLParser#notExpression}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitNotExpression(MaintenanceTriggerDSLParser.NotExpressionContext ctx);
	/**
	 * Visit a parse tree produced by {@link MaintenanceTriggerDSLParser#negateExpression}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitNegateExpression(MaintenanceTriggerDSLParser.NegateExpressionContext ctx);
	/**
	 * Visit a parse tree produced by {@link MaintenanceTriggerDSLParser#primaryExpr}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitPrimaryExpr(MaintenanceTriggerDSLParser.PrimaryExprContext ctx);
	/**
	 * Visit a parse tree produced by the {@code dataSizeLiteral}
	 * labeled alternative in {@link MaintenanceTriggerDSLParser#literal}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDataSizeLiteral(MaintenanceTriggerDSLParser.DataSizeLiteralContext ctx);
	/**
	 * Visit a parse tree produced by the {@code durationLiteral}
	 * labeled alternative in {@link MaintenanceTriggerDSLParser#literal}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDurationLiteral(MaintenanceTriggerDSLParser.DurationLiteralContext ctx);
	/**
	 * Visit a parse tree produced by the {@code longLiteral}
	 * labeled alternative in {@link MaintenanceTriggerDSLParser#literal}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitLongLiteral(MaintenanceTriggerDSLParser.LongLiteralContext ctx);
	/**
	 * Visit a parse tree produced by the {@code doubleLiteral}
	 * labeled alternative in {@link MaintenanceTriggerDSLParser#literal}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDoubleLiteral(MaintenanceTriggerDSLParser.DoubleLiteralContext ctx);
	/**
	 * Visit a parse tree produced by the {@code stringLiteral}
	 * labeled alternative in {@link MaintenanceTriggerDSLParser#literal}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitStringLiteral(MaintenanceTriggerDSLParser.StringLiteralContext ctx);
	/**
	 * Visit a parse tree produced by the {@code trueLiteral}
	 * labeled alternative in {@link MaintenanceTriggerDSLParser#literal}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitTrueLiteral(MaintenanceTriggerDSLParser.TrueLiteralContext ctx);
	/**
	 * Visit a parse tree produced by the {@code falseLiteral}
	 * labeled alternative in {@link MaintenanceTriggerDSLParser#literal}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFalseLiteral(MaintenanceTriggerDSLParser.FalseLiteralContext ctx);
	/**
	 * Visit a parse tree produced by {@link MaintenanceTriggerDSLParser#functionCall}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFunctionCall(MaintenanceTriggerDSLParser.FunctionCallContext ctx);
	/**
	 * Visit a parse tree produced by {@link MaintenanceTriggerDSLParser#lambda}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitLambda(MaintenanceTriggerDSLParser.LambdaContext ctx);
	/**
	 * Visit a parse tree produced by {@link MaintenanceTriggerDSLParser#fieldAccess}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFieldAccess(MaintenanceTriggerDSLParser.FieldAccessContext ctx);
	/**
	 * Visit a parse tree produced by {@link MaintenanceTriggerDSLParser#variableReference}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitVariableReference(MaintenanceTriggerDSLParser.VariableReferenceContext ctx);
	/**
	 * Visit a parse tree produced by {@link MaintenanceTriggerDSLParser#parenExpression}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitParenExpression(MaintenanceTriggerDSLParser.ParenExpressionContext ctx);
	/**
	 * Visit a parse tree produced by {@link MaintenanceTriggerDSLParser#lambdaArgument}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitLambdaArgument(MaintenanceTriggerDSLParser.LambdaArgumentContext ctx);
	/**
	 * Visit a parse tree produced by {@link MaintenanceTriggerDSLParser#expressionArgument}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExpressionArgument(MaintenanceTriggerDSLParser.ExpressionArgumentContext ctx);
}
