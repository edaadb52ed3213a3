/*
 * Has the same shape as the grant request: one principal name under the key principal-name. It is
 * built by Jackson through the annotated constructor or by the nested Builder, and it cannot
 * change once made.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Objects;

@JsonTypeName("RoleRevokeRequest")
public class RoleRevokeRequest {

    private final String principalName;

    @JsonCreator
    public RoleRevokeRequest(@JsonProperty(value = "principal-name") String principalName) {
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
        if (o == null || getClass() != o.getClass()) return false;
        RoleRevokeRequest roleRevokeRequest = (RoleRevokeRequest) o;
        // Objects.equals makes two requests with null names equal.
        return Objects.equals(this.principalName, roleRevokeRequest.principalName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(principalName);
    }

    @Override
    public String toString() {
        return "RoleRevokeRequest{" +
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

        /**
         * If the setter was never called, the request gets a null name. The builder stays usable,
         * and each build call returns a new instance.
         */
        public RoleRevokeRequest build() {
            return new RoleRevokeRequest(principalName);
        }
    }
}
