/*
 * Describes an existing principal as exchanged in JSON: name, type, owner, active flag,
 * identified-with value, set of role names and string properties, with no password field. Jackson
 * reads it through the constructor and writes it through the getters under matching hyphenated
 * keys. The Builder assembles the same seven values from code.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

@JsonTypeName("PrincipalInfo")
public class PrincipalInfo {
	private final String principalName;
	private final String principalType;
	private final String owner;
	/**
	 * Boxed, so null stands for a value absent from the JSON, separate from true or false.
	 */
	private final Boolean active;
	private final String identifiedWith;
	/**
	 * Set equality ignores order, so two infos listing the same roles in a different order are
	 * equal under equals.
	 */
	private final Set<String> roleNames;
	private final Map<String, String> properties;

	/**
	 * Parameter order is name, type, owner, active, identified-with, role names, properties; build
	 * passes its fields in this order, and several adjacent parameters share a type, so a swap
	 * would compile unnoticed.
	 */
	@JsonCreator
	public PrincipalInfo(
			@JsonProperty("principal-name") String principalName,
			@JsonProperty("principal-type") String principalType,
			@JsonProperty("owner") String owner,
			@JsonProperty("active") Boolean active,
			@JsonProperty("identified-with") String identifiedWith,
			@JsonProperty("role-names") Set<String> roleNames,
			@JsonProperty("properties") Map<String, String> properties) {
		this.principalName = principalName;
		this.principalType = principalType;
		this.owner = owner;
		this.active = active;
		this.identifiedWith = identifiedWith;
		this.roleNames = roleNames;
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

	@JsonProperty("owner")
	public String getOwner() {
		return owner;
	}

	@JsonProperty("active")
	public Boolean getActive() {
		return active;
	}

	@JsonProperty("identified-with")
	public String getIdentifiedWith() {
		return identifiedWith;
	}

	@JsonProperty("role-names")
	public Set<String> getRoleNames() {
		return roleNames;
	}

	@JsonProperty("properties")
	public Map<String, String> getProperties() {
		return properties;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		PrincipalInfo principalInfo = (PrincipalInfo) o;
		// All seven fields are compared by Objects.equals; the getClass check means a subclass
		// instance never equals a PrincipalInfo.
		return Objects.equals(principalName, principalInfo.principalName)
				&& Objects.equals(principalType, principalInfo.principalType)
				&& Objects.equals(owner, principalInfo.owner)
				&& Objects.equals(active, principalInfo.active)
				&& Objects.equals(identifiedWith, principalInfo.identifiedWith)
				&& Objects.equals(roleNames, principalInfo.roleNames)
				&& Objects.equals(properties, principalInfo.properties);
	}

	@Override
	public int hashCode() {
		// Same seven fields as equals, in the same order.
		return Objects.hash(principalName, principalType, owner, active, identifiedWith, roleNames,
				properties);
	}

	@Override
	public String toString() {
		return "PrincipalInfo{" +
				"principalName='" + principalName + '\'' +
				", principalType='" + principalType + '\'' +
				", owner='" + owner + '\'' +
				", active='" + active + '\'' +
				", identifiedWith='" + identifiedWith + '\'' +
				", roleNames='" + roleNames + '\'' +
				", properties='" + properties + '\'' +
				'}';
	}

	/**
	 * Setters return the builder for chaining; fields left unset reach the constructor as null,
	 * and collections pass through by reference.
	 */
	public static class Builder {
		private String principalName;
		private String principalType;
		private String owner;
		private Boolean active;
		private String identifiedWith;
		private Set<String> roleNames;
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

		public Builder setOwner(String owner) {
			this.owner = owner;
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

		public Builder setRoleNames(Set<String> roleNames) {
			this.roleNames = roleNames;
			return this;
		}

		public Builder setProperties(Map<String, String> properties) {
			this.properties = properties;
			return this;
		}

		public PrincipalInfo build() {
			return new PrincipalInfo(principalName, principalType, owner, active, identifiedWith,
					roleNames, properties);
		}
	}
}
