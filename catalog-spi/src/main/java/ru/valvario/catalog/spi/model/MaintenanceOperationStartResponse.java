package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Objects;
import java.util.UUID;

/**
 * Represents a response containing the id of the maintenance operation that has been started.
 */
@JsonTypeName("MaintenanceOperationStartResponse")
public class MaintenanceOperationStartResponse {
    /**
     * Set once and never reassigned. It may be null, because neither the constructor nor the
     * builder checks it.
     */
    private final UUID operationId;

    /**
     * @param operationId Specify the unique id of the maintenance operation that has been started
     */
    @JsonCreator
    public MaintenanceOperationStartResponse(@JsonProperty("operation-id") UUID operationId) {
        // Jackson binds the "operation-id" JSON key here. The getter carries the same name, so a
        // serialized response reads back as an equal object.
        this.operationId = operationId;
    }

    /**
     * The Builder constructor is private, so this is the only way to obtain a builder.
     */
    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Get the unique id of the maintenance operation that has been started
     *
     * @return operationId
     */
    @JsonProperty("operation-id")
    public UUID getOperationId() {
        return this.operationId;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }

        // The check uses getClass() rather than instanceof. An instance of a subclass is never
        // equal to this class, which keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        MaintenanceOperationStartResponse maintenanceOperationStartResponse = (MaintenanceOperationStartResponse) o;
        return Objects.equals(this.operationId, maintenanceOperationStartResponse.operationId);
    }

    @Override
    public int hashCode() {
        // It hashes the same single field that equals compares, so equal responses share a hash. A
        // null id hashes without error.
        return Objects.hash(operationId);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("MaintenanceOperationStartResponse").append("{")
                .append("operationId='")
                .append(operationId)
                .append('\'')
                .append('}');
        return sb.toString();
    }

    public static class Builder {
        private UUID operationId;

        private Builder() {
        }

        /**
         * @param operationId Specify the unique id of the maintenance operation that has been started
         */
        public Builder setOperationId(UUID operationId) {
            this.operationId = operationId;
            return this;
        }

        public MaintenanceOperationStartResponse build() {
            return new MaintenanceOperationStartResponse(operationId);
        }
    }
}
