/*
 * Names an engine, an operation and a map of string parameters as one value that Jackson reads and
 * writes under hyphenated keys. Deserialization goes through the annotated constructor,
 * serialization through the annotated getters, and code can assemble the same three values with
 * the nested Builder. Equality, hashing and text output all cover the three fields together, so
 * two configs match only when the engine name, operation name and every parameter entry agree.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Map;
import java.util.Objects;

/**
 * Jackson-friendly model object for describing maintenance operation configuration
 */
@JsonTypeName("MaintenanceOperationConfig")
public class MaintenanceOperationConfig {

    private final String engineName;

    private final String operationName;

    /**
     * Stored as the exact map given, without a copy. Equality compares entries through Map.equals,
     * so equal contents held in different map classes still match.
     */
    private final Map<String, String> parameters;

    /**
     * Jackson-friendly creator method, to be used for deserialization
     *
     * @param engineName     engine name
     * @param operationName  operation name
     * @param parameters     operation parameters
     */
    @JsonCreator
    public MaintenanceOperationConfig(
            @JsonProperty("engine-name") String engineName,
            @JsonProperty("operation-name") String operationName,
            @JsonProperty("parameters") Map<String, String> parameters
    ) {
        this.engineName = engineName;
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

    @JsonProperty("operation-name")
    public String getOperationName() {
        return operationName;
    }

    /**
     * Shares its key with the creator parameter, so written JSON deserializes back into an equal
     * config.
     */
    @JsonProperty("parameters")
    public Map<String, String> getParameters() {
        return parameters;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact-class check keeps subclass instances from ever matching.
        if (o == null || getClass() != o.getClass()) return false;
        MaintenanceOperationConfig maintenanceOperationConfig = (MaintenanceOperationConfig) o;
        return Objects.equals(engineName, maintenanceOperationConfig.engineName) &&
                Objects.equals(operationName, maintenanceOperationConfig.operationName) &&
                Objects.equals(parameters, maintenanceOperationConfig.parameters);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, which keeps equal configs on equal
        // hash codes. Any null field counts as zero.
        return Objects.hash(engineName, operationName, parameters);
    }

    @Override
    public String toString() {
        // The map is printed through its own toString inside quotes; for example, a map holding k
        // to v shows as parameters='{k=v}'.
        return "MaintenanceOperationConfig{" +
                "engineName='" + engineName + '\'' +
                ", operationName='" + operationName + '\'' +
                ", parameters='" + parameters + '\'' +
                '}';
    }

    /**
     * Builder for {@link MaintenanceOperationConfig}
     */
    public static class Builder {
        private String engineName;
        private String operationName;
        private Map<String, String> parameters;

        /**
         * Private, so a builder can only be obtained through newBuilder.
         */
        private Builder() {}

        public Builder setEngineName(String engineName) {
            this.engineName = engineName;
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

        /**
         * No field is checked here, so any setter left uncalled reaches the config as null.
         */
        public MaintenanceOperationConfig build() {
            return new MaintenanceOperationConfig(
                    engineName,
                    operationName,
                    parameters
            );
        }
    }
}
