/*
 * Names a maintenance operation and the compute engine to run it on, together with two string
 * maps: the engine's configuration and the operation's parameters. Jackson maps the hyphenated
 * keys engine-name, engine-config, operation-name and parameters onto the constructor and back out
 * through the getters, and the Builder fills the same four values from code. No field is
 * validated, so any of them may be null.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Map;
import java.util.Objects;

@JsonTypeName("MaintenanceOperationConfig")
public class MaintenanceOperationConfig {
	private final String engineName;
	private final Map<String, String> engineConfig;
	private final String operationName;
	private final Map<String, String> parameters;

	/**
	 * Parameter order is engine name, engine config, operation name, parameters, and build passes
	 * its fields in that order; swapping the two maps or the two strings would still compile.
	 */
	@JsonCreator
	public MaintenanceOperationConfig(
			@JsonProperty("engine-name") String engineName,
			@JsonProperty("engine-config") Map<String, String> engineConfig,
			@JsonProperty("operation-name") String operationName,
			@JsonProperty("parameters") Map<String, String> parameters) {
		this.engineName = engineName;
		this.engineConfig = engineConfig;
		this.operationName = operationName;
		this.parameters = parameters;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	@JsonProperty("engine-name")
	public String getEngineName() {
		return engineName;
	}

	@JsonProperty("engine-config")
	public Map<String, String> getEngineConfig() {
		return engineConfig;
	}

	@JsonProperty("operation-name")
	public String getOperationName() {
		return operationName;
	}

	@JsonProperty("parameters")
	public Map<String, String> getParameters() {
		return parameters;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		MaintenanceOperationConfig maintenanceOperationConfig = (MaintenanceOperationConfig) o;
		// Value equality over all four fields; both maps compare by entries, so insertion order
		// does not matter, and the getClass check rules out subclasses.
		return Objects.equals(engineName, maintenanceOperationConfig.engineName)
				&& Objects.equals(engineConfig, maintenanceOperationConfig.engineConfig)
				&& Objects.equals(operationName, maintenanceOperationConfig.operationName)
				&& Objects.equals(parameters, maintenanceOperationConfig.parameters);
	}

	@Override
	public int hashCode() {
		// Uses the same four fields as equals, so equal configs hash alike.
		return Objects.hash(engineName, engineConfig, operationName, parameters);
	}

	@Override
	public String toString() {
		return "MaintenanceOperationConfig{" +
				"engineName='" + engineName + '\'' +
				", engineConfig='" + engineConfig + '\'' +
				", operationName='" + operationName + '\'' +
				", parameters='" + parameters + '\'' +
				'}';
	}

	/**
	 * Each setter returns the builder for chaining; a field never set goes into the constructor as
	 * null.
	 */
	public static class Builder {
		private String engineName;
		private Map<String, String> engineConfig;
		private String operationName;
		private Map<String, String> parameters;

		private Builder() {
		}

		public Builder setEngineName(String engineName) {
			this.engineName = engineName;
			return this;
		}

		public Builder setEngineConfig(Map<String, String> engineConfig) {
			this.engineConfig = engineConfig;
			return this;
		}

		public Builder setOperationName(String operationName) {
			this.operationName = operationName;
			return this;
		}

		public Builder setParameters(Map<String, String> parameters) {
			this.parameters = parameters;
			return this;
		}

		public MaintenanceOperationConfig build() {
			return new MaintenanceOperationConfig(engineName, engineConfig, operationName,
					parameters);
		}
	}
}
