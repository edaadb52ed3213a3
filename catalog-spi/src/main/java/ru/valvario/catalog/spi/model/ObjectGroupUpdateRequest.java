/*
 * Immutable JSON request body of two optional StringValue wrappers, "group-name" and
 * "description"; Jackson reads it through the annotated constructor and the Builder builds it in
 * code.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Objects;

/**
 * Request body for updating an object group. A null field is left unchanged.
 */
@JsonTypeName("ObjectGroupUpdateRequest")
public class ObjectGroupUpdateRequest {
    private final StringValue groupName;
    private final StringValue description;

    @JsonCreator
    public ObjectGroupUpdateRequest(@JsonProperty("group-name") StringValue groupName,
                                    @JsonProperty("description") StringValue description) {
        this.groupName = groupName;
        this.description = description;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @JsonProperty("group-name")
    public StringValue getGroupName() {
        return groupName;
    }

    @JsonProperty("description")
    public StringValue getDescription() {
        return description;
    }

    /**
     * Both wrappers are compared with StringValue.equals after an exact class check, so a request
     * that sets only the name differs from one that sets only the description even with the same
     * text.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final ObjectGroupUpdateRequest objectGroupUpdateRequest = (ObjectGroupUpdateRequest) o;
        return Objects.equals(groupName, objectGroupUpdateRequest.groupName)
                && Objects.equals(description, objectGroupUpdateRequest.description);
    }

    @Override
    public int hashCode() {
        return Objects.hash(groupName, description);
    }

    @Override
    public String toString() {
        return "ObjectGroupUpdateRequest{" +
            "groupName='" + groupName + '\'' +
            ", description='" + description + '\'' +
            '}';
    }

    /**
     * Fields left unset stay null, so a builder given only setGroupName produces a request that
     * changes the name alone.
     */
    public static class Builder {
        private StringValue groupName;
        private StringValue description;

        private Builder() {
        }

        public Builder setGroupName(final StringValue groupName) {
            this.groupName = groupName;
            return this;
        }

        public Builder setDescription(final StringValue description) {
            this.description = description;
            return this;
        }

        public ObjectGroupUpdateRequest build() {
            return new ObjectGroupUpdateRequest(groupName, description);
        }
    }
}
