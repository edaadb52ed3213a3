/*
 * Immutable description of a plugin: its category, a type string, description text and label, a
 * list of parameter descriptors and an optional open-parameters descriptor. Jackson reads it
 * through the annotated constructor and writes it through the getters under the keys category,
 * type, description, description-label, parameters and open-parameters. Of these, only
 * open-parameters is marked to be left out of output when null. The builder gathers the six values
 * through chained setters and passes them unchanged to the constructor.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.List;
import java.util.Objects;

@JsonTypeName("PluginMetadata")
public class PluginMetadata {

    private final PluginCategory category;

    private final String type;

    private final String description;

    private final String descriptionLabel;

    /**
     * The list is stored by reference, not copied, and getParameters returns that same list, so
     * changes made to it by any holder show up here and alter the results of equals and hashCode.
     */
    private final List<PluginParameterMetadata> parameters;

    /**
     * May be null, in which case the getter below is skipped during serialization rather than
     * written as null.
     */
    private final PluginOpenParametersMetadata openParameters;

    @JsonCreator
    public PluginMetadata(
        @JsonProperty("category") PluginCategory category,
        @JsonProperty("type") String type,
        @JsonProperty("description") String description,
        @JsonProperty("description-label") String descriptionLabel,
        @JsonProperty("parameters") List<PluginParameterMetadata> parameters,
        @JsonProperty("open-parameters") PluginOpenParametersMetadata openParameters
    ) {
        this.category = category;
        this.type = type;
        this.description = description;
        this.descriptionLabel = descriptionLabel;
        this.parameters = parameters;
        this.openParameters = openParameters;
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

    /**
     * NON_NULL applies only to this property: a null open-parameters is omitted from the JSON,
     * while the other getters carry no inclusion setting and follow the mapper's default.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("open-parameters")
    public PluginOpenParametersMetadata getOpenParameters() {
        return openParameters;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        PluginMetadata pluginMetadata = (PluginMetadata) o;
        // Lists compare element by element in order under the List.equals contract, so the same
        // parameters in a different order make two metadata objects unequal; the getClass check
        // excludes subclasses.
        return Objects.equals(category, pluginMetadata.category) &&
                Objects.equals(type, pluginMetadata.type) &&
                Objects.equals(description, pluginMetadata.description) &&
                Objects.equals(descriptionLabel, pluginMetadata.descriptionLabel) &&
                Objects.equals(parameters, pluginMetadata.parameters) &&
                Objects.equals(openParameters, pluginMetadata.openParameters);
    }

    @Override
    public int hashCode() {
        return Objects.hash(category, type, description, descriptionLabel, parameters, openParameters);
    }

    /**
     * The list is printed through its own toString inside single quotes, for instance
     * parameters='[]' for an empty list and parameters='null' when absent.
     */
    @Override
    public String toString() {
        return "PluginMetadata{" +
                "category='" + category + '\'' +
                ", type='" + type + '\'' +
                ", description='" + description + '\'' +
                ", descriptionLabel='" + descriptionLabel + '\'' +
                ", parameters='" + parameters + '\'' +
                ", openParameters='" + openParameters + '\'' +
                '}';
    }

    /**
     * Fields start null; setParameters keeps the caller's list reference, so the built metadata
     * shares that list with whoever passed it in.
     */
    public static class Builder {

        private PluginCategory category;
        private String type;
        private String description;
        private String descriptionLabel;
        private List<PluginParameterMetadata> parameters;
        private PluginOpenParametersMetadata openParameters;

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

        public Builder setParameters(List<PluginParameterMetadata> parameters) {
            this.parameters = parameters;
            return this;
        }

        public Builder setOpenParameters(PluginOpenParametersMetadata openParameters) {
            this.openParameters = openParameters;
            return this;
        }

        public PluginMetadata build() {
            return new PluginMetadata(
                    this.category,
                    this.type,
                    this.description,
                    this.descriptionLabel,
                    this.parameters,
                    this.openParameters
            );
        }
    }
}
