/*
 * Holds one plugin's description as an immutable value: a category, a type string, description
 * text with its label, and the list of parameter descriptions. Jackson reads it through the
 * annotated constructor and writes it through the annotated getters. Both sides use the same keys,
 * such as "description-label", so a value written by this class reads back equal. Code can also
 * assemble one with newBuilder, the setters and build, which calls the same constructor.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.List;
import java.util.Objects;

/**
 * This name is used only where Jackson's polymorphic type handling is enabled for this type; plain
 * reads and writes ignore it.
 */
@JsonTypeName("PluginMetadata")
public class PluginMetadata {

    private final PluginCategory category;
    private final String type;
    private final String description;
    private final String descriptionLabel;
    /**
     * The list reference is kept as passed in, so later changes to that list show through
     * getParameters, equals and hashCode.
     */
    private final List<PluginParameterMetadata> parameters;

    /**
     * Each argument takes the JSON key in its annotation. With Jackson's default settings a
     * missing key arrives as null, and no argument is checked.
     */
    @JsonCreator
    public PluginMetadata(
        @JsonProperty("category") PluginCategory category,
        @JsonProperty("type") String type,
        @JsonProperty("description") String description,
        @JsonProperty("description-label") String descriptionLabel,
        @JsonProperty("parameters") List<PluginParameterMetadata> parameters) {
        this.category = category;
        this.type = type;
        this.description = description;
        this.descriptionLabel = descriptionLabel;
        this.parameters = parameters;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @JsonProperty("category")
    public PluginCategory getCategory() {
        return category;
    }

    @JsonProperty("type")
    public String getType() {
        return type;
    }

    @JsonProperty("description")
    public String getDescription() {
        return description;
    }

    @JsonProperty("description-label")
    public String getDescriptionLabel() {
        return descriptionLabel;
    }

    @JsonProperty("parameters")
    public List<PluginParameterMetadata> getParameters() {
        return parameters;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass instead of using instanceof means a subclass instance never equals a
        // PluginMetadata.
        if (o == null || getClass() != o.getClass()) return false;
        PluginMetadata pluginMetadata = (PluginMetadata) o;
        return Objects.equals(this.category, pluginMetadata.category)
            && Objects.equals(this.type, pluginMetadata.type)
            && Objects.equals(this.description, pluginMetadata.description)
            && Objects.equals(this.descriptionLabel, pluginMetadata.descriptionLabel)
            && Objects.equals(this.parameters, pluginMetadata.parameters);
    }

    @Override
    public int hashCode() {
        // Uses the same five fields as equals, so equal objects give equal hashes; a null field
        // counts as zero.
        return Objects.hash(
            category,
            type,
            description,
            descriptionLabel,
            parameters);
    }

    @Override
    public String toString() {
        // Every value is wrapped in single quotes, even null, so an unset category prints as
        // category='null'.
        return "PluginMetadata{"
            +
                "category='" + category + "', "
            + "type='" + type + "', "
            + "description='" + description + "', "
            + "descriptionLabel='" + descriptionLabel + "', "
            + "parameters='" + parameters + "'"
            + "}";
    }

    public static class Builder {

        private PluginCategory category;
        private String type;
        private String description;
        private String descriptionLabel;
        private List<PluginParameterMetadata> parameters;

        /**
         * Private, so newBuilder is the only way to get a builder.
         */
        private Builder() {
        }

        public Builder setCategory(PluginCategory category) {
            this.category = category;
            return this;
        }

        public Builder setType(String type) {
            this.type = type;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setDescriptionLabel(String descriptionLabel) {
            this.descriptionLabel = descriptionLabel;
            return this;
        }

        public Builder setParameters(
            List<PluginParameterMetadata> parameters) {
            this.parameters = parameters;
            return this;
        }

        /**
         * Fields never set stay null. Each call returns a new object from the current values, so
         * one builder can make several objects that share the same parameters list.
         */
        public PluginMetadata build() {
            return new PluginMetadata(
                category,
                type,
                description,
                descriptionLabel,
                parameters);
        }
    }
}
