/*
 * Carries the record of one maintenance operation for JSON exchange. It holds the operation's UUID
 * and config, the target group, catalog, namespace and object names, the owner, start and
 * completion values, a result map, a per-object error map, an overall error text and a job name.
 * Jackson reads it through the annotated constructor and writes it through the annotated getters;
 * the nested builder assembles it in code. Any field may be null. equals, hashCode and toString
 * each cover all thirteen fields.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;

@JsonTypeName("MaintenanceOperationInfo")
public class MaintenanceOperationInfo {

	/**
	 * Jackson writes and reads the UUID in its standard hyphenated string form.
	 */
	private final UUID operationId;
	private final MaintenanceOperationConfig operationConfig;
	private final String targetObjectGroupName;
	private final String targetCatalogName;
	private final String targetNamespaceName;
	private final String targetObjectName;
	private final String owner;
	/**
	 * Boxed, so an absent start or completion value stays null instead of defaulting to zero, and
	 * equals compares it null-safely.
	 */
	private final Long startedAt;
	private final Long completedAt;
	/**
	 * Both this map and objectErrors map strings to strings. The constructor keeps the caller's
	 * references rather than copies.
	 */
	private final Map<String, String> result;
	/**
	 * Unlike the hyphenated keys around it, this field's JSON key is the camel-case objectErrors,
	 * so input must spell it exactly that way to be bound.
	 */
	private final Map<String, String> objectErrors;
	private final String error;
	private final String jobName;

	/**
	 * Jackson binds each argument by its key, and by default a key missing from the input arrives
	 * as null. Builder.build calls this constructor by position. Reordering the several String
	 * parameters here without matching build would still compile, but target names would land in
	 * the wrong fields.
	 */
	@JsonCreator
	public MaintenanceOperationInfo(
		@JsonProperty("operation-id") UUID operationId,
		@JsonProperty("operation-config") MaintenanceOperationConfig operationConfig,
		@JsonProperty("target-object-group-name") String targetObjectGroupName,
		@JsonProperty("target-catalog-name") String targetCatalogName,
		@JsonProperty("target-namespace-name") String targetNamespaceName,
		@JsonProperty("target-object-name") String targetObjectName,
		@JsonProperty("owner") String owner,
		@JsonProperty("started-at") Long startedAt,
		@JsonProperty("completed-at") Long completedAt,
		@JsonProperty("result") Map<String, String> result,
		@JsonProperty("objectErrors") Map<String, String> objectErrors,
		@JsonProperty("error") String error,
		@JsonProperty("job-name") String jobName
	) {
		this.operationId = operationId;
		this.operationConfig = operationConfig;
		this.targetObjectGroupName = targetObjectGroupName;
		this.targetCatalogName = targetCatalogName;
		this.targetNamespaceName = targetNamespaceName;
		this.targetObjectName = targetObjectName;
		this.owner = owner;
		this.startedAt = startedAt;
		this.completedAt = completedAt;
		this.result = result;
		this.objectErrors = objectErrors;
		this.error = error;
		this.jobName = jobName;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	@JsonProperty("operation-id")
	public UUID getOperationId() {
		return operationId;
	}

	@JsonProperty("operation-config")
	public MaintenanceOperationConfig getOperationConfig() {
		return operationConfig;
	}

	@JsonProperty("target-object-group-name")
	public String getTargetObjectGroupName() {
		return targetObjectGroupName;
	}

	@JsonProperty("target-catalog-name")
	public String getTargetCatalogName() {
		return targetCatalogName;
	}

	@JsonProperty("target-namespace-name")
	public String getTargetNamespaceName() {
		return targetNamespaceName;
	}

	@JsonProperty("target-object-name")
	public String getTargetObjectName() {
		return targetObjectName;
	}

	@JsonProperty("owner")
	public String getOwner() {
		return owner;
	}

	@JsonProperty("started-at")
	public Long getStartedAt() {
		return startedAt;
	}

	@JsonProperty("completed-at")
	public Long getCompletedAt() {
		return completedAt;
	}

	@JsonProperty("result")
	public Map<String, String> getResult() {
		return result;
	}

	@JsonProperty("objectErrors")
	public Map<String, String> getObjectErrors() {
		return objectErrors;
	}

	@JsonProperty("error")
	public String getError() {
		return error;
	}

	@JsonProperty("job-name")
	public String getJobName() {
		return jobName;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// getClass equality means a subclass instance never equals this class, even with identical
		// fields.
		if (o == null || getClass() != o.getClass()) return false;
		MaintenanceOperationInfo maintenanceOperationInfo = (MaintenanceOperationInfo) o;
		// Objects.equals treats two nulls as equal, so two records whose fields are all null
		// compare equal, and a null operationId does not by itself make records differ.
		return Objects.equals(operationId, maintenanceOperationInfo.operationId) &&
			Objects.equals(operationConfig, maintenanceOperationInfo.operationConfig) &&
			Objects.equals(targetObjectGroupName, maintenanceOperationInfo.targetObjectGroupName) &&
			Objects.equals(targetCatalogName, maintenanceOperationInfo.targetCatalogName) &&
			Objects.equals(targetNamespaceName, maintenanceOperationInfo.targetNamespaceName) &&
			Objects.equals(targetObjectName, maintenanceOperationInfo.targetObjectName) &&
			Objects.equals(owner, maintenanceOperationInfo.owner) &&
			Objects.equals(startedAt, maintenanceOperationInfo.startedAt) &&
			Objects.equals(completedAt, maintenanceOperationInfo.completedAt) &&
			Objects.equals(result, maintenanceOperationInfo.result) &&
			Objects.equals(objectErrors, maintenanceOperationInfo.objectErrors) &&
			Objects.equals(error, maintenanceOperationInfo.error) &&
			Objects.equals(jobName, maintenanceOperationInfo.jobName);
	}

	@Override
	public int hashCode() {
		// Hashes exactly the fields equals compares, in the same set, so the equals and hashCode
		// contract holds.
		return Objects.hash(
			operationId, operationConfig, targetObjectGroupName, targetCatalogName, targetNamespaceName,
			targetObjectName, owner, startedAt, completedAt, result, objectErrors, error, jobName
		);
	}

	@Override
	public String toString() {
		// Each value, maps and config included, is wrapped in single quotes, and a null prints as
		// 'null'.
		return "MaintenanceOperationInfo{" +
			"operationId='" + operationId + '\'' +
			", operationConfig='" + operationConfig + '\'' +
			", targetObjectGroupName='" + targetObjectGroupName + '\'' +
			", targetCatalogName='" + targetCatalogName + '\'' +
			", targetNamespaceName='" + targetNamespaceName + '\'' +
			", targetObjectName='" + targetObjectName + '\'' +
			", owner='" + owner + '\'' +
			", startedAt='" + startedAt + '\'' +
			", completedAt='" + completedAt + '\'' +
			", result='" + result + '\'' +
			", objectErrors='" + objectErrors + '\'' +
			", error='" + error + '\'' +
			", jobName='" + jobName + '\'' +
			'}';
	}

	/**
	 * Mutable staging object, reachable only through newBuilder because its constructor is
	 * private. Unset fields stay null. Every build call makes a fresh record from the current
	 * values, and records built from one builder share the same map references.
	 */
	public static class Builder {
		private UUID operationId;
		private MaintenanceOperationConfig operationConfig;
		private String targetObjectGroupName;
		private String targetCatalogName;
		private String targetNamespaceName;
		private String targetObjectName;
		private String owner;
		private Long startedAt;
		private Long completedAt;
		private Map<String, String> result;
		private Map<String, String> objectErrors;
		private String error;
		private String jobName;

		private Builder() {
		}

		public Builder setOperationId(UUID operationId) {
			this.operationId = operationId;
			return this;
		}

		public Builder setOperationConfig(MaintenanceOperationConfig operationConfig) {
			this.operationConfig = operationConfig;
			return this;
		}

		public Builder setTargetObjectGroupName(String targetObjectGroupName) {
			this.targetObjectGroupName = targetObjectGroupName;
			return this;
		}

		public Builder setTargetCatalogName(String targetCatalogName) {
			this.targetCatalogName = targetCatalogName;
			return this;
		}

		public Builder setTargetNamespaceName(String targetNamespaceName) {
			this.targetNamespaceName = targetNamespaceName;
			return this;
		}

		public Builder setTargetObjectName(String targetObjectName) {
			this.targetObjectName = targetObjectName;
			return this;
		}

		public Builder setOwner(String owner) {
			this.owner = owner;
			return this;
		}

		/**
		 * Passing null clears a value set earlier, because the setter stores whatever it is given.
		 */
		public Builder setStartedAt(Long startedAt) {
			this.startedAt = startedAt;
			return this;
		}

		public Builder setCompletedAt(Long completedAt) {
			this.completedAt = completedAt;
			return this;
		}

		public Builder setResult(Map<String, String> result) {
			this.result = result;
			return this;
		}

		public Builder setObjectErrors(Map<String, String> objectErrors) {
			this.objectErrors = objectErrors;
			return this;
		}

		public Builder setError(String error) {
			this.error = error;
			return this;
		}

		public Builder setJobName(String jobName) {
			this.jobName = jobName;
			return this;
		}

		/**
		 * Passes the fields in the constructor's parameter order. A new field must be added at the
		 * same position in the field list, the constructor and this call.
		 */
		public MaintenanceOperationInfo build() {
			return new MaintenanceOperationInfo(
				operationId, operationConfig, targetObjectGroupName, targetCatalogName, targetNamespaceName,
				targetObjectName, owner, startedAt, completedAt, result, objectErrors, error, jobName
			);
		}
	}
}
