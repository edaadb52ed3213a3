package ru.valvario.catalog.core.maintenance.dsl;

import org.antlr.v4.runtime.tree.ParseTreeListener;

/**
 * This interface defines a complete listener for a parse tree produced by
 * {@link MaintenanceTriggerDSLParser}.
 */
public interface MaintenanceTriggerDSLListener extends ParseTreeListener {
	/**
	 * Enter a parse tree produced by {@link MaintenanceTriggerDSLParser#standaloneExpression}.
	 * @param ctx the parse tree
	 */
	void enterStandaloneExpression(MaintenanceTriggerDSLParser.StandaloneExpressionContext ctx);
	/**
	 * Exit a parse tree produced by {@link MaintenanceTriggerDSLParser#standaloneExpression}.
	 * @param ctx the parse tree
	 */
	void exitStandaloneExpression(MaintenanceTriggerDSLParser.StandaloneExpressionContext ctx);
	/**
	 * Enter a parse tree produced by {@link MaintenanceTriggerDSLParser#expression}.
	 * @param ctx the parse tree
	 */
	void enterExpression(MaintenanceTriggerDSLParser.ExpressionContext ctx);
	/**
	 * Exit a parse tree produced by {@link MaintenanceTriggerDSLParser#expression}.
	 * @param ctx the parse tree
	 */
	void exitExpression(MaintenanceTriggerDSLParser.ExpressionContext ctx);
	/**
	 * Enter a parse tree produced by {@link MaintenanceTriggerDSLParser#orExpression}.
	 * @param ctx the parse tree
	 */
	void enterOrExpression(MaintenanceTriggerDSLParser.OrExpressionContext ctx);
	/**
	 * Exit a parse tree produced by {@link MaintenanceTriggerDSLParser#orExpression}.
	 * @param ctx the parse tree
	 */
	void exitOrExpression(MaintenanceTriggerDSLParser.OrExpressionContext ctx);
	/**
	 * Enter a parse tree produced by {@link MaintenanceTriggerDSLParser#andExpression}.
	 * @param ctx the parse tree
	 */
	void enterAndExpression(MaintenanceTriggerDSLParser.AndExpressionContext ctx);
	/**
	 * Exit a parse tree produced by {@link MaintenanceTriggerDSLParser#andExpression}.
	 * @param ctx the parse tree
	 */
	void exitAndExpression(MaintenanceTriggerDSLParser.AndExpressionContext ctx);
	/**
	 * Enter a parse tree produced by {@link MaintenanceTriggerDSLParser#equalityExpression}.
	 * @param ctx the parse tree
	 */
	void enterEqualityExpression(MaintenanceTriggerDSLParser.EqualityExpressionContext ctx);
	/**
	 * Exit a parse tree produced by {@link MaintenanceTriggerDSLParser#equalityExpression}.
	 * @param ctx the parse tree
	 */
	void exitEqualityExpression(MaintenanceTriggerDSLParser.EqualityExpressionContext ctx);
	/**
	 * Enter a parse tree produced by {@link MaintenanceTriggerDSLParser#comparisonExpression}.
	 * @param ctx the parse tree
	 */
	void enterComparisonExpression(MaintenanceTriggerDSLParser.ComparisonExpressionContext ctx);
	/**
	 * Exit a parse tree produced by {@link MaintenanceTriggerDSLParser#comparisonExpression}.
	 * @param ctx the parse tree
	 */
	void exitComparisonExpression(MaintenanceTriggerDSLParser.ComparisonExpressionContext ctx);
	/**
	 * Enter a parse tree produced by {@link MaintenanceTriggerDSLParser#additionExpression}.
	 * @param ctx the parse tree
	 */
	void enterAdditionExpression(MaintenanceTriggerDSLParser.AdditionExpressionContext ctx);
	/**
	 * Exit a parse tree produced by {@link MaintenanceTriggerDSLParser#additionExpression}.
	 * @param ctx the parse tree
	 */
	void exitAdditionExpression(MaintenanceTriggerDSLParser.AdditionExpressionContext ctx);
	/**
	 * Enter a parse tree produced by {@link MaintenanceTriggerDSLParser#multiplicationExpression}.
	 * @param ctx the parse tree
	 */
	void enterMultiplicationExpression(MaintenanceTriggerDSLParser.MultiplicationExpressionContext ctx);
	/**
	 * Exit a parse tree produced by {@link MaintenanceTriggerDSLParser#multiplicationExpression}.
	 * @param ctx the parse tree
	 */
	void exitMultiplicationExpression(MaintenanceTriggerDSLParser.MultiplicationExpressionContext ctx);
	/**
	 * Enter a parse tree produced by {@link MaintenanceTriggerDSLParser#notExpression}.
	 * @param ctx the parse tree
	 */
	void enterNotExpression(MaintenanceTriggerDSLParser.NotExpressionContext ctx);
	/**
	 * Exit a parse tree produced by {@link MaintenanceTriggerDSLParser#notExpression}.
	 * @param ctx the parse tree
	 */
	void exitNotExpression(MaintenanceTriggerDSLParser.NotExpressionContext ctx);
	/**
	 * Enter a parse tree produced by {@link MaintenanceTriggerDSLParser#negateExpression}.
	 * @param ctx the parse tree
	 */
	void enterNegateExpression(MaintenanceTriggerDSLParser.NegateExpressionContext ctx);
	/**
	 * Exit a parse tree produced by {@link MaintenanceTriggerDSLParser#negateExpression}.
	 * @param ctx the parse tree
	 */
	void exitNegateExpression(MaintenanceTriggerDSLParser.NegateExpressionContext ctx);
	/**
	 * Enter a parse tree produced by {@link MaintenanceTriggerDSLParser#primaryExpr}.
	 * @param ctx the parse tree
	 */
	void enterPrimaryExpr(MaintenanceTriggerDSLParser.PrimaryExprContext ctx);
	/**
	 * Exit a parse tree produced by {@link MaintenanceTriggerDSLParser#primaryExpr}.
	 * @param ctx the parse tree
	 */
	void exitPrimaryExpr(MaintenanceTriggerDSLParser.PrimaryExprContext ctx);
	/**
	 * Enter a parse tree produced by the {@code dataSizeLiteral}
	 * labeled alternative in {@link MaintenanceTriggerDSLParser#literal}.
	 * @param ctx the parse tree
	 */
	void enterDataSizeLiteral(MaintenanceTriggerDSLParser.DataSizeLiteralContext ctx);
	/**
	 * Exit a parse tree produced by the {@code dataSizeLiteral}
	 * labeled alternative in {@link MaintenanceTriggerDSLParser#literal}.
	 * @param ctx the parse tree
	 */
	void exitDataSizeLiteral(MaintenanceTriggerDSLParser.DataSizeLiteralContext ctx);
	/**
	 * Enter a parse tree produced by the {@code durationLiteral}
	 * labeled alternative in {@link MaintenanceTriggerDSLParser#literal}.
	 * @param ctx the parse tree
	 */
	void enterDurationLiteral(MaintenanceTriggerDSLParser.DurationLiteralContext ctx);
	/**
	 * Exit a parse tree produced by the {@code durationLiteral}
	 * labeled alternative in {@link MaintenanceTriggerDSLParser#literal}.
	 * @param ctx the parse tree
	 */
	void exitDurationLiteral(MaintenanceTriggerDSLParser.DurationLiteralContext ctx);
	/**
	 * Enter a parse tree produced by the {@code longLiteral}
	 * labeled alternative in {@link MaintenanceTriggerDSLParser#literal}.
	 * @param ctx the parse tree
	 */
	void enterLongLiteral(MaintenanceTriggerDSLParser.LongLiteralContext ctx);
	/**
	 * Exit a parse tree produced by the {@code longLiteral}
	 * labeled alternative in {@link MaintenanceTriggerDSLParser#literal}.
	 * @param ctx the parse tree
	 */
	void exitLongLiteral(MaintenanceTriggerDSLParser.LongLiteralContext ctx);
	/**
	 * Enter a parse tree produced by the {@code doubleLiteral}
	 * labeled alternative in {@link MaintenanceTriggerDSLParser#literal}.
	 * @param ctx the parse tree
	 */
	void enterDoubleLiteral(MaintenanceTriggerDSLParser.DoubleLiteralContext ctx);
	/**
	 * Exit a parse tree produced by the {@code doubleLiteral}
	 * labeled alternative in {@link MaintenanceTriggerDSLParser#literal}.
	 * @param ctx the parse tree
	 */
	void exitDoubleLiteral(MaintenanceTriggerDSLParser.DoubleLiteralContext ctx);
	/**
	 * Enter a parse tree produced by the {@code stringLiteral}
	 * labeled alternative in {@link MaintenanceTriggerDSLParser#literal}.
	 * @param ctx the parse tree
	 */
	void enterStringLiteral(MaintenanceTriggerDSLParser.StringLiteralContext ctx);
	/**
	 * Exit a parse tree produced by the {@code stringLiteral}
	 * labeled alternative in {@link MaintenanceTriggerDSLParser#literal}.
	 * @param ctx the parse tree
	 */
	void exitStringLiteral(MaintenanceTriggerDSLParser.StringLiteralContext ctx);
	/**
	 * Enter a parse tree produced by the {@code trueLiteral}
	 * labeled alternative in {@link MaintenanceTriggerDSLParser#literal}.
	 * @param ctx the parse tree
	 */
	void enterTrueLiteral(MaintenanceTriggerDSLParser.TrueLiteralContext ctx);
	/**
	 * Exit a parse tree produced by the {@code trueLiteral}
	 * labeled alternative in {@link MaintenanceTriggerDSLParser#literal}.
	 * @param ctx the parse tree
	 */
	void exitTrueLiteral(MaintenanceTriggerDSLParser.TrueLiteralContext ctx);
	/**
	 * Enter a parse tree produced by the {@code falseLiteral}
	 * labeled alternative in {@link MaintenanceTriggerDSLParser#literal}.
	 * @param ctx the parse tree
	 */
	void enterFalseLiteral(MaintenanceTriggerDSLParser.FalseLiteralContext ctx);
	/**
	 * Exit a parse tree produced by the {@code falseLiteral}
	 * labeled alternative in {@link MaintenanceTriggerDSLParser#literal}.
	 * @param ctx the parse tree
	 */
	void exitFalseLiteral(MaintenanceTriggerDSLParser.FalseLiteralContext ctx);
	/**
	 * Enter a parse tree produced by {@link MaintenanceTriggerDSLParser#functionCall}.
	 * @param ctx the parse tree
	 */
	void enterFunctionCall(MaintenanceTriggerDSLParser.FunctionCallContext ctx);
	/**
	 * Exit a parse tree produced by {@link MaintenanceTriggerDSLParser#functionCall}.
	 * @param ctx the parse tree
	 */
	void exitFunctionCall(MaintenanceTriggerDSLParser.FunctionCallContext ctx);
	/**
	 * Enter a parse tree produced by {@link MaintenanceTriggerDSLParser#lambda}.
	 * @param ctx the parse tree
	 */
	void enterLambda(MaintenanceTriggerDSLParser.LambdaContext ctx);
	/**
	 * Exit a parse tree produced by {@link MaintenanceTriggerDSLParser#lambda}.
	 * @param ctx the parse tree
	 */
	void exitLambda(MaintenanceTriggerDSLParser.LambdaContext ctx);
	/**
	 * Enter a parse tree produced by {@link MaintenanceTriggerDSLParser#fieldAccess}.
	 * @param ctx the parse tree
	 */
	void enterFieldAccess(MaintenanceTriggerDSLParser.FieldAccessContext ctx);
	/**
	 * Exit a parse tree produced by {@link MaintenanceTriggerDSLParser#fieldAccess}.
	 * @param ctx the parse tree
	 */
	void exitFieldAccess(MaintenanceTriggerDSLParser.FieldAccessContext ctx);
	/**
	 * Enter a parse tree produced by {@link MaintenanceTriggerDSLParser#variableReference}.
	 * @param ctx the parse tree
	 */
	void enterVariableReference(MaintenanceTriggerDSLParser.VariableReferenceContext ctx);
	/**
	 * Exit a parse tree produced by {@link MaintenanceTriggerDSLParser#variableReference}.
	 * @param ctx the parse tree
	 */
	void exitVariableReference(MaintenanceTriggerDSLParser.VariableReferenceContext ctx);
	/**
	 * Enter a parse tree produced by {@link MaintenanceTriggerDSLParser#parenExpression}.
	 * @param ctx the parse tree
	 */
	void enterParenExpression(MaintenanceTriggerDSLParser.ParenExpressionContext ctx);
	/**
	 * Exit a parse tree produced by {@link MaintenanceTriggerDSLParser#parenExpression}.
	 * @param ctx the parse tree
	 */
	void exitParenExpression(MaintenanceTriggerDSLParser.ParenExpressionContext ctx);
	/**
	 * Enter a parse tree produced by {@link MaintenanceTriggerDSLParser#lambdaArgument}.
	 * @param ctx the parse tree
	 */
	void enterLambdaArgument(MaintenanceTriggerDSLParser.LambdaArgumentContext ctx);
	/**
	 * Exit a parse tree produced by {@link MaintenanceTriggerDSLParser#lambdaArgument}.
	 * @param ctx the parse tree
	 */
	void exitLambdaArgument(MaintenanceTriggerDSLParser.LambdaArgumentContext ctx);
	/**
	 * Enter a parse tree produced by {@link MaintenanceTriggerDSLParser#expressionArgument}.
	 * @param ctx the parse tree
	 */
	void enterExpressionArgument(MaintenanceTriggerDSLParser.ExpressionArgumentContext ctx);
	/**
	 * Exit a parse tree produced by {@link MaintenanceTriggerDSLParser#expressionArgument}.
	 * @param ctx the parse tree
	 */
	void exitExpressionArgument(MaintenanceTriggerDSLParser.ExpressionArgumentContext ctx);
}
