/*
 * Request to create a principal: name, type, password, active flag, identified-with value and
 * string properties, read from JSON through the annotated constructor and written back through the
 * getters under the same hyphenated keys. The Builder assembles the same six values from code.
 * toString masks the password, while equals and hashCode still include it, so two requests that
 * differ only in password are unequal.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Map;
import java.util.Objects;

@JsonTypeName("PrincipalCreateRequest")
public class PrincipalCreateRequest {
	private final String principalName;
	private final String principalType;
	private final String password;
	/**
	 * Boxed Boolean, so a request that omits active leaves null here, distinct from false.
	 */
	private final Boolean active;
	private final String identifiedWith;
	private final Map<String, String> properties;

	@JsonCreator
	public PrincipalCreateRequest(
			@JsonProperty("principal-name") String principalName,
			@JsonProperty("principal-type") String principalType,
			@JsonProperty("password") String password,
			@JsonProperty("active") Boolean active,
			@JsonProperty("identified-with") String identifiedWith,
			@JsonProperty("properties") Map<String, String> properties) {
		this.principalName = principalName;
		this.principalType = principalType;
		this.password = password;
		this.active = active;
		this.identifiedWith = identifiedWith;
		this.properties = properties;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	@JsonProperty("principal-name")
	public String getPrincipalName() {
		return principalName;
	}

	@JsonProperty("principal-type")
	public String getPrincipalType() {
		return principalType;
	}

	/**
	 * Jackson writes this value under password when the object is serialised; only toString masks
	 * it.
	 */
	@JsonProperty("password")
	public String getPassword() {
		return password;
	}

	@JsonProperty("active")
	public Boolean getActive() {
		return active;
	}

	@JsonProperty("identified-with")
	public String getIdentifiedWith() {
		return identifiedWith;
	}

	@JsonProperty("properties")
	public Map<String, String> getProperties() {
		return properties;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		PrincipalCreateRequest principalCreateRequest = (PrincipalCreateRequest) o;
		// Each field is compared with Objects.equals, so a null on both sides counts as equal.
		return Objects.equals(principalName, principalCreateRequest.principalName)
				&& Objects.equals(principalType, principalCreateRequest.principalType)
				&& Objects.equals(password, principalCreateRequest.password)
				&& Objects.equals(active, principalCreateRequest.active)
				&& Objects.equals(identifiedWith, principalCreateRequest.identifiedWith)
				&& Objects.equals(properties, principalCreateRequest.properties);
	}

	@Override
	public int hashCode() {
		// Hashes the six fields in the order equals compares them, password included.
		return Objects.hash(principalName, principalType, password, active, identifiedWith, properties);
	}

	@Override
	public String toString() {
		return "PrincipalCreateRequest{" +
				"principalName='" + principalName + '\'' +
				", principalType='" + principalType + '\'' +
				", password=" + (password == null ? "null" : "'***'") +
				", active='" + active + '\'' +
				", identifiedWith='" + identifiedWith + '\'' +
				", properties='" + properties + '\'' +
				'}';
	}

	/**
	 * Unset fields stay null, active included; build can be called repeatedly, and each result
	 * shares the same properties map reference.
	 */
	public static class Builder {
		private String principalName;
		private String principalType;
		private String password;
		private Boolean active;
		private String identifiedWith;
		private Map<String, String> properties;

		private Builder() {
		}

		public Builder setPrincipalName(String principalName) {
			this.principalName = principalName;
			return this;
		}

		public Builder setPrincipalType(String principalType) {
			this.principalType = principalType;
			return this;
		}

		public Builder setPassword(String password) {
			this.password = password;
			return this;
		}

		public Builder setActive(Boolean active) {
			this.active = active;
			return this;
		}

		public Builder setIdentifiedWith(String identifiedWith) {
			this.identifiedWith = identifiedWith;
			return this;
		}

		public Builder setProperties(Map<String, String> properties) {
			this.properties = properties;
			return this;
		}

		public PrincipalCreateRequest build() {
			return new PrincipalCreateRequest(principalName, principalType, password, active,
					identifiedWith, properties);
		}
	}
}
