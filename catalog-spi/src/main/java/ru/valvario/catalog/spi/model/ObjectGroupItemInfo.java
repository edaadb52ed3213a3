package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Objects;
import java.util.UUID;

/**
 * Represents an object group item with its ID, namespace and object names.
 */
@JsonTypeName("ObjectGroupItemInfo")
public class ObjectGroupItemInfo {
    /**
     * The item id and both names are set once and may be null.
     */
    private final UUID itemId;
    private final String namespaceName;
    private final String objectName;

    /**
     * @param itemId Specify the unique identifier for the object group item
     * @param namespaceName Specify the name of the namespace that the object is a member of
     * @param objectName Specify the name of the object
     */
    @JsonCreator
    public ObjectGroupItemInfo(@JsonProperty("item-id") UUID itemId,
                               @JsonProperty("namespace-name") String namespaceName,
                               @JsonProperty("object-name") String objectName) {
        // Jackson binds "item-id" as a UUID, so a value that is not a valid UUID string fails
        // deserialization before this constructor runs.
        this.itemId = itemId;
        this.namespaceName = namespaceName;
        this.objectName = objectName;
    }

    /**
     * The Builder constructor is private, so this is the only way to obtain a builder.
     */
    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Get the unique identifier for the object group item
     *
     * @return itemId
     */
    @JsonProperty("item-id")
    public UUID getItemId() {
        return this.itemId;
    }

    /**
     * Get the name of the namespace that the object is a member of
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

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }

        // Using getClass() means a subclass instance is never equal to this class.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ObjectGroupItemInfo objectGroupItemInfo = (ObjectGroupItemInfo) o;
        // The item id takes part in equality. Two items naming the same namespace and object but
        // carrying different ids are not equal.
        return Objects.equals(this.itemId, objectGroupItemInfo.itemId) &&
                Objects.equals(this.namespaceName, objectGroupItemInfo.namespaceName) &&
                Objects.equals(this.objectName, objectGroupItemInfo.objectName);
    }

    @Override
    public int hashCode() {
        // This must hash the same three fields that equals compares.
        return Objects.hash(itemId, namespaceName, objectName);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        // The UUID is printed through its toString inside quotes. A null id prints as 'null'.
        sb.append("ObjectGroupItemInfo").append("{")
                .append("itemId='")
                .append(itemId)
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
        private UUID itemId;
        private String namespaceName;
        private String objectName;

        private Builder() {
        }

        /**
         * @param itemId Specify the unique identifier for the object group item
         */
        public Builder setItemId(UUID itemId) {
            this.itemId = itemId;
            return this;
        }

        /**
         * @param namespaceName Specify the name of the namespace that the object is a member of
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

        public ObjectGroupItemInfo build() {
            // Fields left unset are passed as null. Each call makes a new item.
            return new ObjectGroupItemInfo(itemId, namespaceName, objectName);
        }
    }
}
