/*
 * Request to change an existing principal. Scalar fields arrive wrapped in StringValue or
 * BooleanValue rather than as plain types, and properties are split into a map of entries to set
 * and a set of keys to remove. Jackson reads the hyphenated keys through the constructor and
 * writes them through the getters, and the Builder fills the same six values from code. toString
 * masks the password.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

@JsonTypeName("PrincipalUpdateRequest")
public class PrincipalUpdateRequest {
	/**
	 * Each scalar is held as a wrapper, so null here means the key was missing or JSON null, apart
	 * from whatever value a present wrapper holds.
	 */
	private final StringValue principalName;
	private final StringValue password;
	private final BooleanValue active;
	private final StringValue identifiedWith;
	/**
	 * The two property collections are independent; nothing in this class stops a key from
	 * appearing in both updatedProperties and removedProperties.
	 */
	private final Map<String, String> updatedProperties;
	private final Set<String> removedProperties;

	@JsonCreator
	public PrincipalUpdateRequest(
			@JsonProperty("principal-name") StringValue principalName,
			@JsonProperty("password") StringValue password,
			@JsonProperty("active") BooleanValue active,
			@JsonProperty("identified-with") StringValue identifiedWith,
			@JsonProperty("updated-properties") Map<String, String> updatedProperties,
			@JsonProperty("removed-properties") Set<String> removedProperties) {
		this.principalName = principalName;
		this.password = password;
		this.active = active;
		this.identifiedWith = identifiedWith;
		this.updatedProperties = updatedProperties;
		this.removedProperties = removedProperties;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	@JsonProperty("principal-name")
	public StringValue getPrincipalName() {
		return principalName;
	}

	@JsonProperty("password")
	public StringValue getPassword() {
		return password;
	}

	@JsonProperty("active")
	public BooleanValue getActive() {
		return active;
	}

	@JsonProperty("identified-with")
	public StringValue getIdentifiedWith() {
		return identifiedWith;
	}

	@JsonProperty("updated-properties")
	public Map<String, String> getUpdatedProperties() {
		return updatedProperties;
	}

	@JsonProperty("removed-properties")
	public Set<String> getRemovedProperties() {
		return removedProperties;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		PrincipalUpdateRequest principalUpdateRequest = (PrincipalUpdateRequest) o;
		// Wrappers are compared with their own equals through Objects.equals, password included,
		// so two requests differing only in password are unequal even though toString prints them
		// alike.
		return Objects.equals(principalName, principalUpdateRequest.principalName)
				&& Objects.equals(password, principalUpdateRequest.password)
				&& Objects.equals(active, principalUpdateRequest.active)
				&& Objects.equals(identifiedWith, principalUpdateRequest.identifiedWith)
				&& Objects.equals(updatedProperties, principalUpdateRequest.updatedProperties)
				&& Objects.equals(removedProperties, principalUpdateRequest.removedProperties);
	}

	@Override
	public int hashCode() {
		// Same six fields as equals, in the same order.
		return Objects.hash(principalName, password, active, identifiedWith, updatedProperties,
				removedProperties);
	}

	@Override
	public String toString() {
		return "PrincipalUpdateRequest{" +
				"principalName='" + principalName + '\'' +
				", password=" + (password == null ? "null" : "'***'") +
				", active='" + active + '\'' +
				", identifiedWith='" + identifiedWith + '\'' +
				", updatedProperties='" + updatedProperties + '\'' +
				", removedProperties='" + removedProperties + '\'' +
				'}';
	}

	/**
	 * Setters return the builder for chaining; unset fields stay null, the same state a key absent
	 * from the JSON produces.
	 */
	public static class Builder {
		private StringValue principalName;
		private StringValue password;
		private BooleanValue active;
		private StringValue identifiedWith;
		private Map<String, String> updatedProperties;
		private Set<String> removedProperties;

		private Builder() {
		}

		public Builder setPrincipalName(StringValue principalName) {
			this.principalName = principalName;
			return this;
		}

		public Builder setPassword(StringValue password) {
			this.password = password;
			return this;
		}

		public Builder setActive(BooleanValue active) {
			this.active = active;
			return this;
		}

		public Builder setIdentifiedWith(StringValue identifiedWith) {
			this.identifiedWith = identifiedWith;
			return this;
		}

		public Builder setUpdatedProperties(Map<String, String> updatedProperties) {
			this.updatedProperties = updatedProperties;
			return this;
		}

		public Builder setRemovedProperties(Set<String> removedProperties) {
			this.removedProperties = removedProperties;
			return this;
		}

		public PrincipalUpdateRequest build() {
			return new PrincipalUpdateRequest(principalName, password, active, identifiedWith,
					updatedProperties, removedProperties);
		}
	}
}
