/*
 * Sums values parsed as longs and returns the total as text. For example, "3" then "4" reduce to
 * "7", and with no adds the result is "0".
 */
package ru.valvario.catalog.spi.computeengine.result;

import java.util.concurrent.atomic.LongAdder;

public class LongAccumulator implements Accumulator {

	private final LongAdder finalValue = new LongAdder();

	@Override
	public void add(String value) {
		finalValue.add(Long.parseLong(value));
	}

	@Override
	public String reduce() {
		return Long.toString(finalValue.longValue());
	}
}
