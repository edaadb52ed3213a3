/*
 * Immutable descriptor holding a prefix string, a description and a description label, read and
 * written by Jackson under the keys prefix, description and description-label through the
 * annotated constructor and getters. Unlike the other models in this package it has no builder, so
 * code creates it only through the constructor, and because no argument is checked any of them may
 * be null.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Objects;

@JsonTypeName("PluginOpenParametersMetadata")
public class PluginOpenParametersMetadata {

    private final String prefix;

    private final String description;

    private final String descriptionLabel;

    @JsonCreator
    public PluginOpenParametersMetadata(
        @JsonProperty("prefix") String prefix,
        @JsonProperty("description") String description,
        @JsonProperty("description-label") String descriptionLabel
    ) {
        this.prefix = prefix;
        this.description = description;
        this.descriptionLabel = descriptionLabel;
    }

    @JsonProperty("prefix")
    public String getPrefix() {
        return prefix;
    }

    @JsonProperty("description")
    public String getDescription() {
        return description;
    }

    @JsonProperty("description-label")
    public String getDescriptionLabel() {
        return descriptionLabel;
    }

    /**
     * All three strings must match by value, with two nulls counting as equal; a subclass instance
     * never equals this class because getClass is compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        PluginOpenParametersMetadata that = (PluginOpenParametersMetadata) o;
        return Objects.equals(prefix, that.prefix) &&
                Objects.equals(description, that.description) &&
                Objects.equals(descriptionLabel, that.descriptionLabel);
    }

    @Override
    public int hashCode() {
        return Objects.hash(prefix, description, descriptionLabel);
    }

    /**
     * A null prefix prints as prefix='null', the same as the four-letter string null, so the text
     * form cannot tell the two apart.
     */
    @Override
    public String toString() {
        return "PluginOpenParametersMetadata{" +
                "prefix='" + prefix + '\'' +
                ", description='" + description + '\'' +
                ", descriptionLabel='" + descriptionLabel + '\'' +
                '}';
    }
}
