/*
 * Describes one parameter that a plugin accepts: its name, its type, whether it is required or
 * security-sensitive, description text with its label, a default value of any JSON shape, and an
 * order number. It is an immutable value that Jackson reads through the annotated constructor and
 * writes through the getters, both using the same keys. Code can also build one with newBuilder
 * and build. equals and hashCode cover all eight fields, so two parameters that differ only in
 * order are not equal.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Objects;

@JsonTypeName("PluginParameterMetadata")
public class PluginParameterMetadata {

    private final String name;
    private final PluginParameterType type;
    /**
     * The type is Boolean rather than boolean, so required and securitySensitive each have three
     * states: true, false, and null when unset. Unboxing a null getter result into a boolean
     * throws NullPointerException.
     */
    private final Boolean required;
    private final Boolean securitySensitive;
    private final String description;
    private final String descriptionLabel;
    /**
     * Declared as Object, so Jackson fills it with whatever the JSON holds, such as a String, a
     * Number, a Boolean, a List or a Map, or null when the key is absent.
     */
    private final Object defaultValue;
    /**
     * The type is Integer rather than int, so an unset order is null, not zero.
     */
    private final Integer order;

    /**
     * The keys here match the getter annotations, for example "security-sensitive" and
     * "default-value", so a written parameter reads back equal. None of the arguments is checked.
     */
    @JsonCreator
    public PluginParameterMetadata(
        @JsonProperty("name") String name,
        @JsonProperty("type") PluginParameterType type,
        @JsonProperty("required") Boolean required,
        @JsonProperty("security-sensitive") Boolean securitySensitive,
        @JsonProperty("description") String description,
        @JsonProperty("description-label") String descriptionLabel,
        @JsonProperty("default-value") Object defaultValue,
        @JsonProperty("order") Integer order) {
        this.name = name;
        this.type = type;
        this.required = required;
        this.securitySensitive = securitySensitive;
        this.description = description;
        this.descriptionLabel = descriptionLabel;
        this.defaultValue = defaultValue;
        this.order = order;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @JsonProperty("name")
    public String getName() {
        return name;
    }

    @JsonProperty("type")
    public PluginParameterType getType() {
        return type;
    }

    @JsonProperty("required")
    public Boolean getRequired() {
        return required;
    }

    @JsonProperty("security-sensitive")
    public Boolean getSecuritySensitive() {
        return securitySensitive;
    }

    @JsonProperty("description")
    public String getDescription() {
        return description;
    }

    @JsonProperty("description-label")
    public String getDescriptionLabel() {
        return descriptionLabel;
    }

    @JsonProperty("default-value")
    public Object getDefaultValue() {
        return defaultValue;
    }

    @JsonProperty("order")
    public Integer getOrder() {
        return order;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // defaultValue is compared with the equals of whatever type it holds. For example, a
        // default built as the Long 5 does not equal one that Jackson read from 5 as an Integer.
        PluginParameterMetadata pluginParameterMetadata = (PluginParameterMetadata) o;
        return Objects.equals(this.name, pluginParameterMetadata.name)
            && Objects.equals(this.type, pluginParameterMetadata.type)
            && Objects.equals(this.required, pluginParameterMetadata.required)
            && Objects.equals(this.securitySensitive, pluginParameterMetadata.securitySensitive)
            && Objects.equals(this.description, pluginParameterMetadata.description)
            && Objects.equals(this.descriptionLabel, pluginParameterMetadata.descriptionLabel)
            && Objects.equals(this.defaultValue, pluginParameterMetadata.defaultValue)
            && Objects.equals(this.order, pluginParameterMetadata.order);
    }

    @Override
    public int hashCode() {
        // Covers the same eight fields as equals, so equal parameters hash equally; null fields
        // count as zero.
        return Objects.hash(
            name,
            type,
            required,
            securitySensitive,
            description,
            descriptionLabel,
            defaultValue,
            order);
    }

    @Override
    public String toString() {
        // Values are quoted as they stand, so a Map default prints through the map's toString, and
        // a null order prints as order='null'.
        return "PluginParameterMetadata{"
            +
                "name='" + name + "', "
            + "type='" + type + "', "
            + "required='" + required + "', "
            + "securitySensitive='" + securitySensitive + "', "
            + "description='" + description + "', "
            + "descriptionLabel='" + descriptionLabel + "', "
            + "defaultValue='" + defaultValue + "', "
            + "order='" + order + "'"
            + "}";
    }

    public static class Builder {

        private String name;
        private PluginParameterType type;
        private Boolean required;
        private Boolean securitySensitive;
        private String description;
        private String descriptionLabel;
        private Object defaultValue;
        private Integer order;

        private Builder() {
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setType(PluginParameterType type) {
            this.type = type;
            return this;
        }

        public Builder setRequired(Boolean required) {
            this.required = required;
            return this;
        }

        public Builder setSecuritySensitive(Boolean securitySensitive) {
            this.securitySensitive = securitySensitive;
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

        public Builder setDefaultValue(Object defaultValue) {
            this.defaultValue = defaultValue;
            return this;
        }

        public Builder setOrder(Integer order) {
            this.order = order;
            return this;
        }

        /**
         * Fields left unset stay null, so a parameter built with only setName has a null type,
         * required flag, securitySensitive flag, order and every other field.
         */
        public PluginParameterMetadata build() {
            return new PluginParameterMetadata(
                name,
                type,
                required,
                securitySensitive,
                description,
                descriptionLabel,
                defaultValue,
                order);
        }
    }
}
