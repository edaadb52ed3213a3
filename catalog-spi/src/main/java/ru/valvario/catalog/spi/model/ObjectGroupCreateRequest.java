package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Objects;

/**
 * Represents an object group creation request.
 */
@JsonTypeName("ObjectGroupCreateRequest")
public class ObjectGroupCreateRequest {
    /**
     * All five fields are set once and may be null. Nothing here requires a group, catalog,
     * namespace or object name to be present.
     */
    private final String groupName;
    private final String catalogName;
    private final String description;
    private final String namespaceName;
    private final String objectName;

    /**
     * @param groupName Specify the name of the object group being created
     * @param catalogName Specify the name of the catalog associated with the object group
     * @param description Specify a description for the object group
     * @param namespaceName Specify the name of the namespace of the object to add to the object group
     * @param objectName Specify the name of the object to add to the object group
     */
    @JsonCreator
    public ObjectGroupCreateRequest(@JsonProperty("group-name") String groupName,
                                    @JsonProperty("catalog-name") String catalogName,
                                    @JsonProperty("description") String description,
                                    @JsonProperty("namespace-name") String namespaceName,
                                    @JsonProperty("object-name") String objectName) {
        // Jackson maps each kebab-case JSON key to a parameter by its @JsonProperty name. Each
        // getter repeats the same key. Renaming one side without the other breaks the round trip
        // between JSON and this object.
        this.groupName = groupName;
        this.catalogName = catalogName;
        this.description = description;
        this.namespaceName = namespaceName;
        this.objectName = objectName;
    }

    /**
     * The Builder constructor is private, so a builder can only be obtained here.
     */
    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Get the name of the object group being created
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
     * Get a description for the object group
     *
     * @return description
     */
    @JsonProperty("description")
    public String getDescription() {
        return this.description;
    }

    /**
     * Get the name of the namespace of the object to add to the object group
     *
     * @return namespaceName
     */
    @JsonProperty("namespace-name")
    public String getNamespaceName() {
        return this.namespaceName;
    }

    /**
     * Get the name of the object to add to the object group
     *
     * @return objectName
     */
    @JsonProperty("object-name")
    public String getObjectName() {
        return this.objectName;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }

        // Using getClass() means a subclass instance never equals this class, even with identical
        // fields.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ObjectGroupCreateRequest objectGroupCreateRequest = (ObjectGroupCreateRequest) o;
        // All five fields take part, including description. Two requests that differ only in
        // description are not equal. String comparison is case-sensitive.
        return Objects.equals(this.groupName, objectGroupCreateRequest.groupName) &&
                Objects.equals(this.catalogName, objectGroupCreateRequest.catalogName) &&
                Objects.equals(this.description, objectGroupCreateRequest.description) &&
                Objects.equals(this.namespaceName, objectGroupCreateRequest.namespaceName) &&
                Objects.equals(this.objectName, objectGroupCreateRequest.objectName);
    }

    @Override
    public int hashCode() {
        // This must cover exactly the fields that equals compares. If a field is added to one and
        // not the other, hash-based sets and maps misbehave.
        return Objects.hash(groupName, catalogName, description, namespaceName, objectName);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        // Every value is wrapped in single quotes. A null field prints as 'null', which looks the
        // same as the literal string "null".
        sb.append("ObjectGroupCreateRequest").append("{")
                .append("groupName='")
                .append(groupName)
                .append('\'')
                .append(", catalogName='")
                .append(catalogName)
                .append('\'')
                .append(", description='")
                .append(description)
                .append('\'')
                .append(", namespaceName='")
                .append(namespaceName)
                .append('\'')
                .append(", objectName='")
                .append(objectName)
                .append('\'')
                .append('}');
        return sb.toString();
    }

    public static class Builder {
        private String groupName;
        private String catalogName;
        private String description;
        private String namespaceName;
        private String objectName;

        private Builder() {
        }

        /**
         * @param groupName Specify the name of the object group being created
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
         * @param description Specify a description for the object group
         */
        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        /**
         * @param namespaceName Specify the name of the namespace of the object to add to the object group
         */
        public Builder setNamespaceName(String namespaceName) {
            this.namespaceName = namespaceName;
            return this;
        }

        /**
         * @param objectName Specify the name of the object to add to the object group
         */
        public Builder setObjectName(String objectName) {
            this.objectName = objectName;
            return this;
        }

        public ObjectGroupCreateRequest build() {
            // Fields that were never set are passed through as null. Each call creates a new
            // request, so the builder can be reused and adjusted between builds.
            return new ObjectGroupCreateRequest(groupName, catalogName, description, namespaceName, objectName);
        }
    }
}
