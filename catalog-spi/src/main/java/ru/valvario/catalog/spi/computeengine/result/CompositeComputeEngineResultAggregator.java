/*
 * Routes each key of incoming result maps to the accumulator registered for that key, then reduces
 * every accumulator into one output map. The builder fixes the set of keys before construction.
 * Accumulator failures are rethrown as CatalogInternalServerErrorException naming the key.
 */
package ru.valvario.catalog.spi.computeengine.result;

import java.util.HashMap;
import java.util.Map;

import ru.valvario.catalog.spi.exception.CatalogInternalServerErrorException;

public class CompositeComputeEngineResultAggregator implements ComputeEngineResultAggregator {

	private final Map<String, Accumulator> accumulators;

	private CompositeComputeEngineResultAggregator(Map<String, Accumulator> accumulators) {
		this.accumulators = accumulators;
	}

	@Override
	public void addResult(Map<String, String> result) {
		// Keys missing from a result are skipped, but a key with no accumulator throws. Entries
		// added before the failure stay added.
		for (var entry : result.entrySet()) {
			var accumulator = accumulators.get(entry.getKey());
			if (accumulator == null) {
				throw new CatalogInternalServerErrorException(String.format("No accumulator for result key \"%s\"", entry.getKey()));
			} else {
				try {
					accumulator.add(entry.getValue());
				} catch (Exception e) {
					throw new CatalogInternalServerErrorException(String.format("Accumulator for result key \"%s\" failed: %s", entry.getKey(), e.getMessage()), e);
				}
			}
		}
	}

	@Override
	public Map<String, String> reduce() {
		// Every registered key appears in the output, including keys that never received a value.
		var result = HashMap.<String, String> newHashMap(accumulators.size());
		for (var entry : accumulators.entrySet()) {
			try {
				result.put(entry.getKey(), entry.getValue().reduce());
			} catch (Exception e) {
				throw new CatalogInternalServerErrorException(String.format("Failed to reduce results for key \"%s\": %s", entry.getKey(), e.getMessage()));
			}
		}
		return result;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public static class Builder {

		private final Map<String, Accumulator> accumulators = new HashMap<>();

		public Builder add(String key, Accumulator accumulator) {
			// Registering a key twice throws IllegalStateException instead of replacing the first
			// accumulator.
			var oldAccumulator = accumulators.putIfAbsent(key, accumulator);
			if (oldAccumulator != null) {
				throw new IllegalStateException("Accumulator already defined for key: " + key);
			}
			return this;
		}

		public CompositeComputeEngineResultAggregator build() {
			if (accumulators.isEmpty()) {
				throw new IllegalStateException("No accumulators provided");
			}
			// The immutable copy keeps later add calls on this builder out of aggregators already
			// built.
			return new CompositeComputeEngineResultAggregator(Map.copyOf(accumulators));
		}
	}
}
