/*
 * Holds the server's version string and its initialized flag as an immutable value. Jackson
 * serializes it under the keys version and initialized, and it is built either through the
 * annotated constructor or the nested Builder.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Objects;

@JsonTypeName("ServerInfo")
public class ServerInfo {

    private final String version;

    /**
     * This is a boxed Boolean, so it can be null as well as true or false, for instance when the
     * JSON omits the key. Unboxing a null here into a boolean throws NullPointerException.
     */
    private final Boolean initialized;

    @JsonCreator
    public ServerInfo(@JsonProperty(value = "version") String version,
                      @JsonProperty(value = "initialized") Boolean initialized) {
        this.version = version;
        this.initialized = initialized;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @JsonProperty(value = "version")
    public String getVersion() {
        return version;
    }

    @JsonProperty(value = "initialized")
    public Boolean getInitialized() {
        return initialized;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ServerInfo serverInfo = (ServerInfo) o;
        // Two nulls count as equal, so two instances with neither field set are equal and also
        // hash alike through Objects.hash.
        return Objects.equals(this.version, serverInfo.version) &&
            Objects.equals(this.initialized, serverInfo.initialized);
    }

    @Override
    public int hashCode() {
        return Objects.hash(version, initialized);
    }

    @Override
    public String toString() {
        return "ServerInfo{" +
            "version='" + version + '\'' +
            ", initialized='" + initialized + '\'' +
            '}';
    }

    public static class Builder {

        private String version;

        private Boolean initialized;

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

        /**
         * Setters that were never called leave their field null in the built instance.
         */
        public ServerInfo build() {
            return new ServerInfo(version, initialized);
        }
    }
}
