grammar MaintenanceTriggerDSL;

options {
    // The build generates neither listener nor visitor (the package keeps its own copies), so the
    // contexts get their visitor dispatch from this superclass.
    contextSuperClass = MaintenanceTriggerDSLRuleContext;
}

standaloneExpression
    : expression EOF
    ;

expression
    : orExpression
    ;

orExpression
    : andExpression (OR andExpression)*
    ;

andExpression
    : equalityExpression (AND equalityExpression)*
    ;

equalityExpression
    : comparisonExpression ((NOT_EQUAL | EQUAL) comparisonExpression)*
    ;

comparisonExpression
    : additionExpression ((GREATER_THAN_OR_EQUAL | LESS_THAN_OR_EQUAL | GREATER_THAN | LESS_THAN) additionExpression)*
    ;

additionExpression
    : multiplicationExpression ((PLUS | MINUS) multiplicationExpression)*
    ;

multiplicationExpression
    : unaryExpression ((MULTIPLY | DIVIDE) unaryExpression)*
    ;

unaryExpression
    : NOT unaryExpression                                       # notExpression
    | MINUS unaryExpression                                     # negateExpression
    | primaryExpression                                         # primaryExpr
    ;

primaryExpression
    : NUMBER_DATA_SIZE                                          # dataSizeLiteral
    | NUMBER_DURATION                                           # durationLiteral
    | NUMBER_LONG                                               # longLiteral
    | NUMBER_DOUBLE                                             # doubleLiteral
    | STRING                                                    # stringLiteral
    | TRUE                                                      # trueLiteral
    | FALSE                                                     # falseLiteral
    | IDENTIFIER LEFT_PAREN (argument (COMMA argument)*)? RIGHT_PAREN # functionCall
    | IDENTIFIER ARROW expression                               # lambda
    | IDENTIFIER DOT IDENTIFIER                                 # fieldAccess
    | IDENTIFIER                                                # variableReference
    | LEFT_PAREN expression RIGHT_PAREN                         # parenExpression
    ;

argument
    : IDENTIFIER ARROW expression                               # lambdaArgument
    | expression                                                # expressionArgument
    ;

AND options { caseInsensitive = true; } : 'and';
OR options { caseInsensitive = true; } : 'or';
NOT options { caseInsensitive = true; } : 'not';
TRUE options { caseInsensitive = true; } : 'true';
FALSE options { caseInsensitive = true; } : 'false';
LEFT_PAREN : '(';
RIGHT_PAREN : ')';
COMMA : ',';
NOT_EQUAL : '!=';
EQUAL : '=';
GREATER_THAN_OR_EQUAL : '>=';
LESS_THAN_OR_EQUAL : '<=';
ARROW : '->';
GREATER_THAN : '>';
LESS_THAN : '<';
DOT : '.';
PLUS : '+';
MINUS : '-';
MULTIPLY : '*';
DIVIDE : '/';

// Data sizes take a case-insensitive KB, MB or GB suffix ("64MB"), durations a case-sensitive m, h
// or d suffix ("90m"). The longest match wins, so "64mb" is a data size and "64m" a duration.
NUMBER_DATA_SIZE : DIGIT+ [kKmMgG] [bB];
NUMBER_DURATION : DIGIT+ [mhd];
NUMBER_DOUBLE : DIGIT+ '.' DIGIT+;
NUMBER_LONG : DIGIT+;

// Single or double quotes; a backslash escapes the next character.
STRING
    : '\'' ('\\' . | ~['\\])* '\''
    | '"' ('\\' . | ~["\\])* '"'
    ;

IDENTIFIER : [a-zA-Z_] [a-zA-Z_0-9]*;

WHITESPACE : [ \t\r\n]+ -> skip;

fragment DIGIT : [0-9];
