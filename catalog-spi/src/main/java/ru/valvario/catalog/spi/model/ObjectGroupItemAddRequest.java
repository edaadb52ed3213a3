package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Objects;

/**
 * Represents a request to add an item to an object group.
 */
@JsonTypeName("ObjectGroupItemAddRequest")
public class ObjectGroupItemAddRequest {
    /**
     * Both names are set once and may be null. No check on them is made here.
     */
    private final String namespaceName;
    private final String objectName;

    /**
     * @param namespaceName Specify the name of the namespace that contains the object to add to the object group
     * @param objectName Specify the name of the object to add to the object group
     */
    @JsonCreator
    public ObjectGroupItemAddRequest(@JsonProperty("namespace-name") String namespaceName,
                                     @JsonProperty("object-name") String objectName) {
        // Bound from the "namespace-name" and "object-name" keys. The getters reuse these keys so
        // the JSON round trip is symmetric.
        this.namespaceName = namespaceName;
        this.objectName = objectName;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Get the name of the namespace that contains the object to add to the object group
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

        // Using getClass() means subclasses never compare equal to this class.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ObjectGroupItemAddRequest objectGroupItemAddRequest = (ObjectGroupItemAddRequest) o;
        // Both names must match, compared case-sensitively with String.equals.
        return Objects.equals(this.namespaceName, objectGroupItemAddRequest.namespaceName) &&
                Objects.equals(this.objectName, objectGroupItemAddRequest.objectName);
    }

    @Override
    public int hashCode() {
        // This hashes the same two fields that equals compares, which keeps hash-based collections
        // consistent.
        return Objects.hash(namespaceName, objectName);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("ObjectGroupItemAddRequest").append("{")
                .append("namespaceName='")
                .append(namespaceName)
                .append('\'')
                .append(", objectName='")
                .append(objectName)
                .append('\'')
                .append('}');
        return sb.toString();
    }

    public static class Builder {
        private String namespaceName;
        private String objectName;

        private Builder() {
        }

        /**
         * @param namespaceName Specify the name of the namespace that contains the object to add to the object group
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

        public ObjectGroupItemAddRequest build() {
            // Unset names are passed as null. Every call creates a separate request.
            return new ObjectGroupItemAddRequest(namespaceName, objectName);
        }
    }
}
