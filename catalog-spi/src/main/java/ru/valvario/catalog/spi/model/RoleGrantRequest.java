/*
 * Wraps the single principal name of a role grant request as an immutable value. It is read and
 * written as JSON under the key principal-name, either by Jackson or through the nested Builder.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Objects;

@JsonTypeName("RoleGrantRequest")
public class RoleGrantRequest {

    private final String principalName;

    /**
     * Jackson maps the principal-name key to this parameter, and a missing key gives a null name.
     * Nothing here rejects a null or empty name.
     */
    @JsonCreator
    public RoleGrantRequest(@JsonProperty(value = "principal-name") String principalName) {
        this.principalName = principalName;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @JsonProperty(value = "principal-name")
    public String getPrincipalName() {
        return principalName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because getClass is compared, a RoleRevokeRequest holding the same name is never equal
        // to this, even though both classes carry the same single field.
        if (o == null || getClass() != o.getClass()) return false;
        RoleGrantRequest roleGrantRequest = (RoleGrantRequest) o;
        return Objects.equals(this.principalName, roleGrantRequest.principalName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(principalName);
    }

    @Override
    public String toString() {
        return "RoleGrantRequest{" +
            "principalName='" + principalName + '\'' +
            '}';
    }

    public static class Builder {

        private String principalName;

        private Builder() {
        }

        public Builder setPrincipalName(String principalName) {
            this.principalName = principalName;
            return this;
        }

        public RoleGrantRequest build() {
            return new RoleGrantRequest(principalName);
        }
    }
}
