/*
 * Pairs a language string with a display name for JSON exchange under the keys language and
 * display-name. Jackson builds it through the annotated constructor and writes it through the
 * getters. The builder assembles it in code. Either field may be null, and equality and hashing
 * use both fields.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Objects;

@JsonTypeName("LocaleInfo")
public class LocaleInfo {

	private final String language;
	private final String displayName;

	@JsonCreator
	public LocaleInfo(
		@JsonProperty("language") String language,
		@JsonProperty("display-name") String displayName
	) {
		this.language = language;
		this.displayName = displayName;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	@JsonProperty("language")
	public String getLanguage() {
		return language;
	}

	@JsonProperty("display-name")
	public String getDisplayName() {
		return displayName;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		LocaleInfo localeInfo = (LocaleInfo) o;
		// Two entries with the same language but different display names are unequal, so any
		// comparison of locale lists must match both fields.
		return Objects.equals(language, localeInfo.language) &&
			Objects.equals(displayName, localeInfo.displayName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(language, displayName);
	}

	@Override
	public String toString() {
		return "LocaleInfo{" +
			"language='" + language + '\'' +
			", displayName='" + displayName + '\'' +
			'}';
	}

	/**
	 * Mutable builder reached only through newBuilder. An unset field stays null, and each build
	 * call returns a new instance.
	 */
	public static class Builder {
		private String language;
		private String displayName;

		private Builder() {
		}

		public Builder setLanguage(String language) {
			this.language = language;
			return this;
		}

		public Builder setDisplayName(String displayName) {
			this.displayName = displayName;
			return this;
		}

		public LocaleInfo build() {
			return new LocaleInfo(language, displayName);
		}
	}
}
