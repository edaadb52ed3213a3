/*
 * Describes one parameter of a compute engine operation for JSON exchange: its name, its type, its
 * description text and the resource key that text was resolved from. Jackson creates it through
 * the annotated constructor and writes it through the annotated getters, while the provider
 * interface's operationMetadata helper fills it through the builder. Equality and hashing cover
 * all four fields, so two parameters with the same name but different descriptions are unequal.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Objects;

@JsonTypeName("ComputeEngineOperationParameterMetadata")
public class ComputeEngineOperationParameterMetadata {

	private final String name;
	private final ComputeEngineOperationParameterType type;
	private final String description;
	/**
	 * Holds the lookup key, such as engine.demo.rewrite.parameter.limit.description, and
	 * serializes it under description-label next to the resolved text.
	 */
	private final String descriptionLabel;

	/**
	 * Jackson binds each argument by JSON key. By default, a key absent from the input, type
	 * included, leaves that field null.
	 */
	@JsonCreator
	public ComputeEngineOperationParameterMetadata(
		@JsonProperty("name") String name,
		@JsonProperty("type") ComputeEngineOperationParameterType type,
		@JsonProperty("description") String description,
		@JsonProperty("description-label") String descriptionLabel
	) {
		this.name = name;
		this.type = type;
		this.description = description;
		this.descriptionLabel = descriptionLabel;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	@JsonProperty("name")
	public String getName() {
		return name;
	}

	@JsonProperty("type")
	public ComputeEngineOperationParameterType getType() {
		return type;
	}

	@JsonProperty("description")
	public String getDescription() {
		return description;
	}

	@JsonProperty("description-label")
	public String getDescriptionLabel() {
		return descriptionLabel;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		ComputeEngineOperationParameterMetadata computeEngineOperationParameterMetadata =
			(ComputeEngineOperationParameterMetadata) o;
		// Objects.equals keeps the comparison null-safe, so two parameters with a null type still
		// compare equal when every other field matches.
		return Objects.equals(name, computeEngineOperationParameterMetadata.name) &&
			Objects.equals(type, computeEngineOperationParameterMetadata.type) &&
			Objects.equals(description, computeEngineOperationParameterMetadata.description) &&
			Objects.equals(descriptionLabel, computeEngineOperationParameterMetadata.descriptionLabel);
	}

	@Override
	public int hashCode() {
		// Hashes the same four fields equals compares, keeping the equals and hashCode contract.
		return Objects.hash(name, type, description, descriptionLabel);
	}

	@Override
	public String toString() {
		return "ComputeEngineOperationParameterMetadata{" +
			"name='" + name + '\'' +
			", type='" + type + '\'' +
			", description='" + description + '\'' +
			", descriptionLabel='" + descriptionLabel + '\'' +
			'}';
	}

	/**
	 * Mutable builder reached only through newBuilder. Fields it does not set stay null, and each
	 * build call creates a separate instance from the current values.
	 */
	public static class Builder {
		private String name;
		private ComputeEngineOperationParameterType type;
		private String description;
		private String descriptionLabel;

		private Builder() {
		}

		public Builder setName(String name) {
			this.name = name;
			return this;
		}

		public Builder setType(ComputeEngineOperationParameterType type) {
			this.type = type;
			return this;
		}

		public Builder setDescription(String description) {
			this.description = description;
			return this;
		}

		public Builder setDescriptionLabel(String descriptionLabel) {
			this.descriptionLabel = descriptionLabel;
			return this;
		}

		public ComputeEngineOperationParameterMetadata build() {
			return new ComputeEngineOperationParameterMetadata(name, type, description, descriptionLabel);
		}
	}
}
