package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Objects;

/**
 * Represents the details of an object group associated with an owner and description.
 */
@JsonTypeName("ObjectGroupInfo")
public class ObjectGroupInfo {
    /**
     * The four fields are written only by the constructor and may each be null.
     */
    private final String groupName;
    private final String catalogName;
    private final String owner;
    private final String description;

    /**
     * @param groupName Specify the name of the object group
     * @param catalogName Specify the name of the catalog associated with the object group
     * @param owner Specify the name of the owner of the object group
     * @param description Specify a description for the object group
     */
    @JsonCreator
    public ObjectGroupInfo(@JsonProperty("group-name") String groupName,
                           @JsonProperty("catalog-name") String catalogName,
                           @JsonProperty("owner") String owner,
                           @JsonProperty("description") String description) {
        // Jackson fills these from the "group-name", "catalog-name", "owner" and "description"
        // keys. The getters use the same keys, so a serialized instance deserializes to an equal
        // one.
        this.groupName = groupName;
        this.catalogName = catalogName;
        this.owner = owner;
        this.description = description;
    }

    /**
     * The Builder constructor is private, so builders come only from here.
     */
    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Get the name of the object group
     *
     * @return groupName
     */
    @JsonProperty("group-name")
    public String getGroupName() {
        return this.groupName;
    }

    /**
     * Get the name of the catalog associated with the object group
     *
     * @return catalogName
     */
    @JsonProperty("catalog-name")
    public String getCatalogName() {
        return this.catalogName;
    }

    /**
     * Get the name of the owner of the object group
     *
     * @return owner
     */
    @JsonProperty("owner")
    public String getOwner() {
        return this.owner;
    }

    /**
     * Get a description for the object group
     *
     * @return description
     */
    @JsonProperty("description")
    public String getDescription() {
        return this.description;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }

        // Using getClass() means a subclass instance is never equal, which keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ObjectGroupInfo objectGroupInfo = (ObjectGroupInfo) o;
        // Owner and description both count. The same group seen with a different owner or
        // description is therefore not equal.
        return Objects.equals(this.groupName, objectGroupInfo.groupName) &&
                Objects.equals(this.catalogName, objectGroupInfo.catalogName) &&
                Objects.equals(this.owner, objectGroupInfo.owner) &&
                Objects.equals(this.description, objectGroupInfo.description);
    }

    @Override
    public int hashCode() {
        // The fields match those compared in equals. Keep the two in step when adding a field.
        return Objects.hash(groupName, catalogName, owner, description);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        // Values are quoted, and a null prints as 'null'.
        sb.append("ObjectGroupInfo").append("{")
                .append("groupName='")
                .append(groupName)
                .append('\'')
                .append(", catalogName='")
                .append(catalogName)
                .append('\'')
                .append(", owner='")
                .append(owner)
                .append('\'')
                .append(", description='")
                .append(description)
                .append('\'')
                .append('}');
        return sb.toString();
    }

    public static class Builder {
        private String groupName;
        private String catalogName;
        private String owner;
        private String description;

        private Builder() {
        }

        /**
         * @param groupName Specify the name of the object group
         */
        public Builder setGroupName(String groupName) {
            this.groupName = groupName;
            return this;
        }

        /**
         * @param catalogName Specify the name of the catalog associated with the object group
         */
        public Builder setCatalogName(String catalogName) {
            this.catalogName = catalogName;
            return this;
        }

        /**
         * @param owner Specify the name of the owner of the object group
         */
        public Builder setOwner(String owner) {
            this.owner = owner;
            return this;
        }

        /**
         * @param description Specify a description for the object group
         */
        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public ObjectGroupInfo build() {
            // Fields left unset arrive as null. Each call yields a new object, so one builder can
            // produce several instances.
            return new ObjectGroupInfo(groupName, catalogName, owner, description);
        }
    }
}
