/*
 * Wraps a list of LocaleInfo entries under the single JSON key locales. It follows the same
 * constructor, builder and equality pattern as the other model classes and keeps the list
 * reference exactly as passed.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.List;
import java.util.Objects;

@JsonTypeName("LocaleListResponse")
public class LocaleListResponse {

	private final List<LocaleInfo> locales;

	@JsonCreator
	public LocaleListResponse(
		@JsonProperty("locales") List<LocaleInfo> locales
	) {
		// A missing locales key arrives as null by default and is stored as null, not as an empty
		// list.
		this.locales = locales;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	@JsonProperty("locales")
	public List<LocaleInfo> getLocales() {
		return locales;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		LocaleListResponse localeListResponse = (LocaleListResponse) o;
		// List equality is order-sensitive, so the same locales listed in another order do not
		// compare equal.
		return Objects.equals(locales, localeListResponse.locales);
	}

	@Override
	public int hashCode() {
		return Objects.hash(locales);
	}

	@Override
	public String toString() {
		return "LocaleListResponse{" +
			"locales='" + locales + '\'' +
			'}';
	}

	public static class Builder {
		private List<LocaleInfo> locales;

		private Builder() {
		}

		public Builder setLocales(List<LocaleInfo> locales) {
			this.locales = locales;
			return this;
		}

		public LocaleListResponse build() {
			return new LocaleListResponse(locales);
		}
	}
}
