/*
 * Describes one compute engine for the JSON API: name, type, description, free-form string
 * properties, a set of property names marked as redacted, owner and a list of operation metadata.
 * Jackson builds it through the annotated constructor, matching each JSON key to a parameter, and
 * serialises it through the getters carrying the same keys, so a key renamed in one place must be
 * renamed in the other. The Builder collects the same seven values from code and hands them to
 * that constructor in the same order. Collections are stored by reference as passed in, not
 * copied.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

@JsonTypeName("ComputeEngineInfo")
public class ComputeEngineInfo {
	private final String computeEngineName;
	private final String type;
	private final String description;
	private final Map<String, String> properties;
	/**
	 * Only names are stored here; nothing in this class checks them against the keys of
	 * properties.
	 */
	private final Set<String> redactedProperties;
	private final String owner;
	private final List<ComputeEngineOperationMetadata> operations;

	/**
	 * Keys are hyphenated except redactedProperties, which Jackson expects in camelCase exactly as
	 * written; a key absent from the JSON reaches its parameter as null.
	 */
	@JsonCreator
	public ComputeEngineInfo(
			@JsonProperty("compute-engine-name") String computeEngineName,
			@JsonProperty("type") String type,
			@JsonProperty("description") String description,
			@JsonProperty("properties") Map<String, String> properties,
			@JsonProperty("redactedProperties") Set<String> redactedProperties,
			@JsonProperty("owner") String owner,
			@JsonProperty("operations") List<ComputeEngineOperationMetadata> operations) {
		this.computeEngineName = computeEngineName;
		this.type = type;
		this.description = description;
		this.properties = properties;
		this.redactedProperties = redactedProperties;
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

	@JsonProperty("redactedProperties")
	public Set<String> getRedactedProperties() {
		return redactedProperties;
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
		if (o == null || getClass() != o.getClass()) return false;
		ComputeEngineInfo computeEngineInfo = (ComputeEngineInfo) o;
		// Compares all seven fields with Objects.equals, so null matches null; the List comparison
		// of operations depends on order, while the Set and Map comparisons do not.
		return Objects.equals(computeEngineName, computeEngineInfo.computeEngineName)
				&& Objects.equals(type, computeEngineInfo.type)
				&& Objects.equals(description, computeEngineInfo.description)
				&& Objects.equals(properties, computeEngineInfo.properties)
				&& Objects.equals(redactedProperties, computeEngineInfo.redactedProperties)
				&& Objects.equals(owner, computeEngineInfo.owner)
				&& Objects.equals(operations, computeEngineInfo.operations);
	}

	@Override
	public int hashCode() {
		// Hashes the same seven fields that equals compares, so equal objects get equal hash
		// codes.
		return Objects.hash(computeEngineName, type, description, properties, redactedProperties,
				owner, operations);
	}

	@Override
	public String toString() {
		return "ComputeEngineInfo{" +
				"computeEngineName='" + computeEngineName + '\'' +
				", type='" + type + '\'' +
				", description='" + description + '\'' +
				", properties='" + properties + '\'' +
				", redactedProperties='" + redactedProperties + '\'' +
				", owner='" + owner + '\'' +
				", operations='" + operations + '\'' +
				'}';
	}

	/**
	 * Unset fields stay null; build may be called again, and each call makes a new instance that
	 * shares the same collection references as earlier ones.
	 */
	public static class Builder {
		private String computeEngineName;
		private String type;
		private String description;
		private Map<String, String> properties;
		private Set<String> redactedProperties;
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

		public Builder setRedactedProperties(Set<String> redactedProperties) {
			this.redactedProperties = redactedProperties;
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
			return new ComputeEngineInfo(computeEngineName, type, description, properties,
					redactedProperties, owner, operations);
		}
	}
}
