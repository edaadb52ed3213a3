/*
 * Carries the engine-info string map from a compute engine check as one JSON object: Jackson reads
 * it through the annotated constructor, writes it through the getter under the same key, and the
 * Builder produces the same object from code.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Map;
import java.util.Objects;

@JsonTypeName("ComputeEngineCheckResponse")
public class ComputeEngineCheckResponse {
	private final Map<String, String> engineInfo;

	@JsonCreator
	public ComputeEngineCheckResponse(@JsonProperty("engine-info") Map<String, String> engineInfo) {
		this.engineInfo = engineInfo;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	@JsonProperty("engine-info")
	public Map<String, String> getEngineInfo() {
		return engineInfo;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		ComputeEngineCheckResponse computeEngineCheckResponse = (ComputeEngineCheckResponse) o;
		// Two responses are equal only when both are exactly this class and their maps hold equal
		// entries, or both maps are null.
		return Objects.equals(engineInfo, computeEngineCheckResponse.engineInfo);
	}

	@Override
	public int hashCode() {
		// Objects.hash with one argument gives 31 plus the map's hash code, so a null map hashes
		// to 31 and equal maps always hash alike.
		return Objects.hash(engineInfo);
	}

	@Override
	public String toString() {
		return "ComputeEngineCheckResponse{" +
				"engineInfo='" + engineInfo + '\'' +
				'}';
	}

	public static class Builder {
		private Map<String, String> engineInfo;

		private Builder() {

		}

		public Builder setEngineInfo(Map<String, String> engineInfo) {
			this.engineInfo = engineInfo;
			return this;
		}

		public ComputeEngineCheckResponse build() {
			return new ComputeEngineCheckResponse(this.engineInfo);
		}
	}
}
