/*
 * Holds what a client sends to create an event listener: a name, a type, a description and a map
 * of string properties. Jackson builds an instance through the annotated constructor and writes it
 * back through the getters. Both sides use the same keys, so JSON such as
 * {"event-listener-name":"x","type":"y"} reads in and writes out with the same keys and values.
 * Java callers instead call newBuilder(), set the fields they need and call build(). Beyond that,
 * instances only compare by value and print themselves.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Map;
import java.util.Objects;

/**
 * Параметры создания Event Listener
 */
@JsonTypeName("EventListenerCreateRequest")
public class EventListenerCreateRequest {
    /**
     * All four fields are final and set only by the constructor, which checks none of them, so any
     * may be null; under Jackson's default settings a key missing from the JSON gives null.
     */
    private final String eventListenerName;
    private final String type;
    private final String description;
    private final Map<String, String> properties;

    @JsonCreator
    public EventListenerCreateRequest(
            @JsonProperty("event-listener-name") String eventListenerName,
            @JsonProperty("type") String type,
            @JsonProperty("description") String description,
            @JsonProperty("properties") Map<String, String> properties
    ) {
        this.eventListenerName = eventListenerName;
        this.type = type;
        this.description = description;
        // The map is stored as given, not copied, so later changes the caller makes to it show up
        // in this object, its equals and its hashCode.
        this.properties = properties;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @JsonProperty("event-listener-name")
    public String getEventListenerName() {
        return eventListenerName;
    }

    @JsonProperty("type")
    public String getType() {
        return type;
    }

    @JsonProperty("description")
    public String getDescription() {
        return description;
    }

    @JsonProperty("properties")
    public Map<String, String> getProperties() {
        return properties;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        // Comparing getClass() rather than using instanceof means a subclass instance never equals
        // an instance of this class, which keeps equals symmetric.
        if (object == null || getClass() != object.getClass()) {
            return false;
        }
        EventListenerCreateRequest that = (EventListenerCreateRequest) object;
        return Objects.equals(this.eventListenerName, that.eventListenerName) && Objects.equals(this.type, that.type) && Objects.equals(this.description, that.description) && Objects.equals(this.properties, that.properties);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so two equal requests always produce
        // the same hash.
        return Objects.hash(eventListenerName, type, description, properties);
    }

    @Override
    public String toString() {
        // Null fields print as the text null inside quotes; for example, a request built with only
        // the name n shows type='null'.
        return "EventListenerCreateRequest{" + "eventListenerName='" + eventListenerName + "', type='" + type + "', description='" + description + "', properties='" + properties + "'}";
    }

    /**
     * The builder is mutable and can be reused: each build() creates a new request from the
     * current values, fields never set stay null, and every request built keeps the same map
     * reference.
     */
    public static class Builder {
        private String eventListenerName;
        private String type;
        private String description;
        private Map<String, String> properties;

        /**
         * The constructor is private, so newBuilder() is the only way to get a builder.
         */
        private Builder() {
        }

        public Builder setEventListenerName(String eventListenerName) {
            this.eventListenerName = eventListenerName;
            return this;
        }

        public Builder setType(String type) {
            this.type = type;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setProperties(Map<String, String> properties) {
            this.properties = properties;
            return this;
        }

        public EventListenerCreateRequest build() {
            return new EventListenerCreateRequest(eventListenerName, type, description, properties);
        }
    }
}
