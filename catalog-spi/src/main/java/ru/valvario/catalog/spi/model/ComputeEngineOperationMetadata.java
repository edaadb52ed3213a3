/*
 * Describes one operation a compute engine offers: its name, its description text, the resource
 * key that text was resolved from, and its parameter list. Instances come from Jackson through the
 * annotated constructor or from the builder, which the provider interface's operationMetadata
 * helper fills. Equality and hashing cover all four fields, and the parameter list is compared in
 * order.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.List;
import java.util.Objects;

@JsonTypeName("ComputeEngineOperationMetadata")
public class ComputeEngineOperationMetadata {

	private final String name;
	private final String description;
	/**
	 * Holds the key the description was resolved from, such as engine.demo.rewrite.description,
	 * and serializes it under description-label.
	 */
	private final String descriptionLabel;
	private final List<ComputeEngineOperationParameterMetadata> parameters;

	/**
	 * Jackson binds arguments by key, so a missing description-label or parameters key yields null
	 * by default. The parameter list is stored as the reference passed in.
	 */
	@JsonCreator
	public ComputeEngineOperationMetadata(
		@JsonProperty("name") String name,
		@JsonProperty("description") String description,
		@JsonProperty("description-label") String descriptionLabel,
		@JsonProperty("parameters") List<ComputeEngineOperationParameterMetadata> parameters
	) {
		this.name = name;
		this.description = description;
		this.descriptionLabel = descriptionLabel;
		this.parameters = parameters;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	@JsonProperty("name")
	public String getName() {
		return name;
	}

	@JsonProperty("description")
	public String getDescription() {
		return description;
	}

	@JsonProperty("description-label")
	public String getDescriptionLabel() {
		return descriptionLabel;
	}

	@JsonProperty("parameters")
	public List<ComputeEngineOperationParameterMetadata> getParameters() {
		return parameters;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		ComputeEngineOperationMetadata computeEngineOperationMetadata = (ComputeEngineOperationMetadata) o;
		// List equality compares elements pairwise in order, so the same parameters listed in a
		// different order make two metadata objects unequal.
		return Objects.equals(name, computeEngineOperationMetadata.name) &&
			Objects.equals(description, computeEngineOperationMetadata.description) &&
			Objects.equals(descriptionLabel, computeEngineOperationMetadata.descriptionLabel) &&
			Objects.equals(parameters, computeEngineOperationMetadata.parameters);
	}

	@Override
	public int hashCode() {
		// Hashes the same four fields equals uses, so equal objects always share a hash.
		return Objects.hash(name, description, descriptionLabel, parameters);
	}

	@Override
	public String toString() {
		return "ComputeEngineOperationMetadata{" +
			"name='" + name + '\'' +
			", description='" + description + '\'' +
			", descriptionLabel='" + descriptionLabel + '\'' +
			", parameters='" + parameters + '\'' +
			'}';
	}

	/**
	 * Mutable builder reached only through newBuilder. Any field left unset is null in the built
	 * object, and each build call returns a new instance that shares the current parameter list
	 * reference.
	 */
	public static class Builder {
		private String name;
		private String description;
		private String descriptionLabel;
		private List<ComputeEngineOperationParameterMetadata> parameters;

		private Builder() {
		}

		public Builder setName(String name) {
			this.name = name;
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

		public Builder setParameters(List<ComputeEngineOperationParameterMetadata> parameters) {
			this.parameters = parameters;
			return this;
		}

		public ComputeEngineOperationMetadata build() {
			return new ComputeEngineOperationMetadata(name, description, descriptionLabel, parameters);
		}
	}
}
