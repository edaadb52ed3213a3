package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Objects;

/**
 * Represents the details of an object in an object group.
 */
@JsonTypeName("ObjectGroupObjectInfo")
public class ObjectGroupObjectInfo {
    /**
     * All four fields are set once and may be null. objectType is a free-form string and is not
     * checked against any set of values.
     */
    private final String catalogName;
    private final String namespaceName;
    private final String objectName;
    private final String objectType;

    /**
     * @param catalogName Specify the name of the catalog of the object
     * @param namespaceName Specify the name of the namespace of the object
     * @param objectName Specify the name of the object
     * @param objectType Specify the type of the object
     */
    @JsonCreator
    public ObjectGroupObjectInfo(@JsonProperty("catalog-name") String catalogName,
                                 @JsonProperty("namespace-name") String namespaceName,
                                 @JsonProperty("object-name") String objectName,
                                 @JsonProperty("object-type") String objectType) {
        // Bound from the "catalog-name", "namespace-name", "object-name" and "object-type" keys.
        // The getters repeat these names, so the JSON round trip stays symmetric.
        this.catalogName = catalogName;
        this.namespaceName = namespaceName;
        this.objectName = objectName;
        this.objectType = objectType;
    }

    /**
     * The Builder constructor is private, so builders come only from here.
     */
    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Get the name of the catalog of the object
     *
     * @return catalogName
     */
    @JsonProperty("catalog-name")
    public String getCatalogName() {
        return this.catalogName;
    }

    /**
     * Get the name of the namespace of the object
     *
     * @return namespaceName
     */
    @JsonProperty("namespace-name")
    public String getNamespaceName() {
        return this.namespaceName;
    }

    /**
     * Get the name of the object
     *
     * @return objectName
     */
    @JsonProperty("object-name")
    public String getObjectName() {
        return this.objectName;
    }

    /**
     * Get the type of the object
     *
     * @return objectType
     */
    @JsonProperty("object-type")
    public String getObjectType() {
        return this.objectType;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }

        // Using getClass() means a subclass instance never equals this class, even when every
        // field matches.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ObjectGroupObjectInfo objectGroupObjectInfo = (ObjectGroupObjectInfo) o;
        // All four fields count, each compared case-sensitively with String.equals. The same
        // object reported with a differently cased type is not equal.
        return Objects.equals(this.catalogName, objectGroupObjectInfo.catalogName) &&
                Objects.equals(this.namespaceName, objectGroupObjectInfo.namespaceName) &&
                Objects.equals(this.objectName, objectGroupObjectInfo.objectName) &&
                Objects.equals(this.objectType, objectGroupObjectInfo.objectType);
    }

    @Override
    public int hashCode() {
        // This must list the same fields as equals. Keep the two in step if a field is added.
        return Objects.hash(catalogName, namespaceName, objectName, objectType);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        // Each value is quoted. A null field prints as 'null', which cannot be told apart from the
        // string "null".
        sb.append("ObjectGroupObjectInfo").append("{")
                .append("catalogName='")
                .append(catalogName)
                .append('\'')
                .append(", namespaceName='")
                .append(namespaceName)
                .append('\'')
                .append(", objectName='")
                .append(objectName)
                .append('\'')
                .append(", objectType='")
                .append(objectType)
                .append('\'')
                .append('}');
        return sb.toString();
    }

    public static class Builder {
        private String catalogName;
        private String namespaceName;
        private String objectName;
        private String objectType;

        private Builder() {
        }

        /**
         * @param catalogName Specify the name of the catalog of the object
         */
        public Builder setCatalogName(String catalogName) {
            this.catalogName = catalogName;
            return this;
        }

        /**
         * @param namespaceName Specify the name of the namespace of the object
         */
        public Builder setNamespaceName(String namespaceName) {
            this.namespaceName = namespaceName;
            return this;
        }

        /**
         * @param objectName Specify the name of the object
         */
        public Builder setObjectName(String objectName) {
            this.objectName = objectName;
            return this;
        }

        /**
         * @param objectType Specify the type of the object
         */
        public Builder setObjectType(String objectType) {
            this.objectType = objectType;
            return this;
        }

        public ObjectGroupObjectInfo build() {
            // Unset fields are passed as null. Each call returns a new object, so the builder can
            // be reused between builds.
            return new ObjectGroupObjectInfo(catalogName, namespaceName, objectName, objectType);
        }
    }
}
