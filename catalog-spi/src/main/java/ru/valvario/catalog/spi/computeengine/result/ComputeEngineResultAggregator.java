/*
 * Collects key-to-value result maps via addResult, then merges them with reduce.
 */
package ru.valvario.catalog.spi.computeengine.result;

import java.util.Map;

public interface ComputeEngineResultAggregator {

	void addResult(Map<String, String> result);

	Map<String, String> reduce();
}
