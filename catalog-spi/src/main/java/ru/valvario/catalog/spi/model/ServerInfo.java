/*
 * Reports server status as an immutable value made of a version string and two flags, initialized
 * and openid-connect-available. Jackson reads it through the annotated constructor and writes it
 * through the getters under the same keys. newBuilder gives another way to assemble one.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Objects;

@JsonTypeName("ServerInfo")
public class ServerInfo {

    /**
     * Held as plain text; nothing here parses it, and equals only compares it as a string.
     */
    private final String version;
    /**
     * Both flags are Boolean, so each can be null as well as true or false. Code that unboxes a
     * getter result into a boolean throws NullPointerException when the flag is null.
     */
    private final Boolean initialized;
    private final Boolean openidConnectAvailable;

    /**
     * With Jackson's default settings a missing key leaves its argument null, so a response
     * without "initialized" gives a null flag, not false.
     */
    @JsonCreator
    public ServerInfo(
        @JsonProperty("version") String version,
        @JsonProperty("initialized") Boolean initialized,
        @JsonProperty("openid-connect-available") Boolean openidConnectAvailable) {
        this.version = version;
        this.initialized = initialized;
        this.openidConnectAvailable = openidConnectAvailable;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @JsonProperty("version")
    public String getVersion() {
        return version;
    }

    @JsonProperty("initialized")
    public Boolean getInitialized() {
        return initialized;
    }

    @JsonProperty("openid-connect-available")
    public Boolean getOpenidConnectAvailable() {
        return openidConnectAvailable;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ServerInfo serverInfo = (ServerInfo) o;
        // Objects.equals treats two null flags as equal, but treats null and false as different.
        return Objects.equals(this.version, serverInfo.version)
            && Objects.equals(this.initialized, serverInfo.initialized)
            && Objects.equals(this.openidConnectAvailable, serverInfo.openidConnectAvailable);
    }

    @Override
    public int hashCode() {
        return Objects.hash(version, initialized, openidConnectAvailable);
    }

    @Override
    public String toString() {
        return "ServerInfo{"
            +
                "version='" + version + "', "
            + "initialized='" + initialized + "', "
            + "openidConnectAvailable='" + openidConnectAvailable + "'"
            + "}";
    }

    public static class Builder {

        private String version;
        private Boolean initialized;
        private Boolean openidConnectAvailable;

        private Builder() {
        }

        public Builder setVersion(String version) {
            this.version = version;
            return this;
        }

        public Builder setInitialized(Boolean initialized) {
            this.initialized = initialized;
            return this;
        }

        public Builder setOpenidConnectAvailable(Boolean openidConnectAvailable) {
            this.openidConnectAvailable = openidConnectAvailable;
            return this;
        }

        /**
         * Unset fields stay null, which matches what the constructor stores when the JSON omits a
         * key.
         */
        public ServerInfo build() {
            return new ServerInfo(
                version,
                initialized,
                openidConnectAvailable);
        }
    }
}
