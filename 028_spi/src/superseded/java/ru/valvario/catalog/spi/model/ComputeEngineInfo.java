/*
 * Carries one compute engine's description for JSON exchange: name, type, free text, a string
 * property map, an owner and the engine's operation metadata. Jackson builds instances through the
 * annotated constructor and writes them through the annotated getters, with the name under the
 * hyphenated key compute-engine-name. The nested builder is the in-code way to assemble one, and
 * fields it does not set stay null. Equality, hashing and the string form all cover the same six
 * fields.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Logical type name Jackson uses for this class when polymorphic type information is enabled.
 */
@JsonTypeName("ComputeEngineInfo")
public class ComputeEngineInfo {

	private final String computeEngineName;
	private final String type;
	private final String description;
	private final Map<String, String> properties;
	private final String owner;
	private final List<ComputeEngineOperationMetadata> operations;

	/**
	 * Jackson binds each argument by its JSON key, and by default a key absent from the input
	 * arrives as null. The map and the list are kept as the references passed in, so later changes
	 * the caller makes to them show through the getters.
	 */
	@JsonCreator
	public ComputeEngineInfo(
		@JsonProperty("compute-engine-name") String computeEngineName,
		@JsonProperty("type") String type,
		@JsonProperty("description") String description,
		@JsonProperty("properties") Map<String, String> properties,
		@JsonProperty("owner") String owner,
		@JsonProperty("operations") List<ComputeEngineOperationMetadata> operations
	) {
		this.computeEngineName = computeEngineName;
		this.type = type;
		this.description = description;
		this.properties = properties;
		this.owner = owner;
		this.operations = operations;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	@JsonProperty("compute-engine-name")
	public String getComputeEngineName() {
		return computeEngineName;
	}

	@JsonProperty("type")
	public String getType() {
		return type;
	}

	@JsonProperty("description")
	public String getDescription() {
		return description;
	}

	@JsonProperty("properties")
	public Map<String, String> getProperties() {
		return properties;
	}

	@JsonProperty("owner")
	public String getOwner() {
		return owner;
	}

	@JsonProperty("operations")
	public List<ComputeEngineOperationMetadata> getOperations() {
		return operations;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// Comparing getClass instead of using instanceof means an instance of a subclass never
		// equals an instance of this class.
		if (o == null || getClass() != o.getClass()) return false;
		ComputeEngineInfo computeEngineInfo = (ComputeEngineInfo) o;
		return Objects.equals(computeEngineName, computeEngineInfo.computeEngineName) &&
			Objects.equals(type, computeEngineInfo.type) &&
			Objects.equals(description, computeEngineInfo.description) &&
			Objects.equals(properties, computeEngineInfo.properties) &&
			Objects.equals(owner, computeEngineInfo.owner) &&
			Objects.equals(operations, computeEngineInfo.operations);
	}

	@Override
	public int hashCode() {
		// Hashes the same six fields that equals compares, so objects that are equal always give
		// equal hashes.
		return Objects.hash(computeEngineName, type, description, properties, owner, operations);
	}

	@Override
	public String toString() {
		// Every value, the map and the list included, is wrapped in single quotes, and a null
		// field prints as 'null'.
		return "ComputeEngineInfo{" +
			"computeEngineName='" + computeEngineName + '\'' +
			", type='" + type + '\'' +
			", description='" + description + '\'' +
			", properties='" + properties + '\'' +
			", owner='" + owner + '\'' +
			", operations='" + operations + '\'' +
			'}';
	}

	/**
	 * Mutable staging object whose private constructor makes newBuilder the only entry point. Each
	 * build call creates a new instance from the current values, so one builder can produce
	 * several objects that share the same map and list references.
	 */
	public static class Builder {
		private String computeEngineName;
		private String type;
		private String description;
		private Map<String, String> properties;
		private String owner;
		private List<ComputeEngineOperationMetadata> operations;

		private Builder() {
		}

		public Builder setComputeEngineName(String computeEngineName) {
			this.computeEngineName = computeEngineName;
			return this;
		}

		public Builder setType(String type) {
			this.type = type;
			return this;
		}

		public Builder setDescription(String description) {
			this.description = description;
			return this;
		}

		public Builder setProperties(Map<String, String> properties) {
			this.properties = properties;
			return this;
		}

		public Builder setOwner(String owner) {
			this.owner = owner;
			return this;
		}

		public Builder setOperations(List<ComputeEngineOperationMetadata> operations) {
			this.operations = operations;
			return this;
		}

		public ComputeEngineInfo build() {
			return new ComputeEngineInfo(computeEngineName, type, description, properties, owner, operations);
		}
	}
}
