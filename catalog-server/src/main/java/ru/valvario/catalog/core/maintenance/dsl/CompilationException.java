package ru.valvario.catalog.core.maintenance.dsl;

/**
 * A syntax or semantic error in an expression. Line and column are one-based and null when the
 * error has no position in the source.
 */
public class CompilationException extends RuntimeException {
    private final Integer line;
    private final Integer column;

    public CompilationException(String message) {
        super(message);
        this.line = null;
        this.column = null;
    }

    public CompilationException(String message, int line, int column) {
        super(message);
        this.line = line;
        this.column = column;
    }

    public Integer getLine() {
        return line;
    }

    public Integer getColumn() {
        return column;
    }
}
