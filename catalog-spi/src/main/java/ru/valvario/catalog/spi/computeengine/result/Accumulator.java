/*
 * Folds string values passed to add into one string returned by reduce.
 */
package ru.valvario.catalog.spi.computeengine.result;

public interface Accumulator {

	void add(String value);

	String reduce();
}
