package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Objects;

/**
 * Represents a request to grant ownership on an object group to a principal.
 */
@JsonTypeName("ObjectGroupGrantOwnershipRequest")
public class ObjectGroupGrantOwnershipRequest {
    /**
     * Set once and may be null. No check on the principal name is made here.
     */
    private final String principalName;

    /**
     * @param principalName Specify the name of the principal to get ownership on the object group
     */
    @JsonCreator
    public ObjectGroupGrantOwnershipRequest(@JsonProperty("principal-name") String principalName) {
        // Bound from the "principal-name" JSON key. The getter uses the same key, so serialization
        // and deserialization stay symmetric.
        this.principalName = principalName;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Get the name of the principal to get ownership on the object group
     *
     * @return principalName
     */
    @JsonProperty("principal-name")
    public String getPrincipalName() {
        return this.principalName;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }

        // Using getClass() means instances of subclasses never compare equal to this class.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ObjectGroupGrantOwnershipRequest objectGroupGrantOwnershipRequest = (ObjectGroupGrantOwnershipRequest) o;
        return Objects.equals(this.principalName, objectGroupGrantOwnershipRequest.principalName);
    }

    @Override
    public int hashCode() {
        // It hashes the same single field that equals uses, so equal requests hash alike. A null
        // name is allowed.
        return Objects.hash(principalName);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("ObjectGroupGrantOwnershipRequest").append("{")
                .append("principalName='")
                .append(principalName)
                .append('\'')
                .append('}');
        return sb.toString();
    }

    public static class Builder {
        private String principalName;

        private Builder() {
        }

        /**
         * @param principalName Specify the name of the principal to get ownership on the object group
         */
        public Builder setPrincipalName(String principalName) {
            this.principalName = principalName;
            return this;
        }

        public ObjectGroupGrantOwnershipRequest build() {
            // An unset name is passed as null. Every call returns a new request.
            return new ObjectGroupGrantOwnershipRequest(principalName);
        }
    }
}
