/*
 * Describes an existing event listener as it is returned to clients: the fields of a create
 * request plus an owner and a set of property keys marked as redacted. Jackson reads it through
 * the annotated constructor and writes it through the getters. Java code assembles one with
 * newBuilder(), the chained setters and build(). EventListenerListResponse holds a list of these,
 * so this class's equals and hashCode also decide whether two list responses are equal.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Информация о Event Listener.
 */
@JsonTypeName("EventListenerInfo")
public class EventListenerInfo {
    /**
     * The fields are final but unchecked, so any of them may be null, including when a key is
     * absent from the JSON.
     */
    private final String eventListenerName;
    private final String type;
    private final String owner;
    private final String description;
    private final Map<String, String> properties;
    /**
     * Holds property keys only and is kept apart from properties; the constructor does not check
     * that these keys also appear in that map.
     */
    private final Set<String> redactedProperties;

    @JsonCreator
    public EventListenerInfo(
            @JsonProperty("event-listener-name") String eventListenerName,
            @JsonProperty("type") String type,
            @JsonProperty("owner") String owner,
            @JsonProperty("description") String description,
            @JsonProperty("properties") Map<String, String> properties,
            @JsonProperty("redactedProperties") Set<String> redactedProperties
    ) {
        this.eventListenerName = eventListenerName;
        this.type = type;
        this.owner = owner;
        this.description = description;
        this.properties = properties;
        // Both collections are kept by reference, not copied, so edits the caller makes afterwards
        // change this object's equality and hash.
        this.redactedProperties = redactedProperties;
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

    @JsonProperty("owner")
    public String getOwner() {
        return owner;
    }

    @JsonProperty("description")
    public String getDescription() {
        return description;
    }

    @JsonProperty("properties")
    public Map<String, String> getProperties() {
        return properties;
    }

    @JsonProperty("redactedProperties")
    public Set<String> getRedactedProperties() {
        return redactedProperties;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        // The getClass() comparison makes instances of a subclass unequal to instances of this
        // class.
        if (object == null || getClass() != object.getClass()) {
            return false;
        }
        EventListenerInfo that = (EventListenerInfo) object;
        // Compares all six fields with null-safe Objects.equals, so two nulls match. Collections
        // compare by content: for example, two distinct sets each holding "a" are equal.
        return Objects.equals(eventListenerName, that.eventListenerName)
                && Objects.equals(type, that.type)
                && Objects.equals(owner, that.owner)
                && Objects.equals(description, that.description)
                && Objects.equals(properties, that.properties)
                && Objects.equals(redactedProperties, that.redactedProperties);
    }

    @Override
    public int hashCode() {
        // Covers the same six fields as equals, so equal instances always hash alike.
        return Objects.hash(eventListenerName, type, owner, description, properties, redactedProperties);
    }

    @Override
    public String toString() {
        // Collections print through their own toString inside quotes; for example, a set holding a
        // shows redactedProperties='[a]'.
        return "EventListenerInfo{" + "eventListenerName='" + eventListenerName + "', type='" + type + "', owner='" + owner + "', description='" + description + "', properties='" + properties + "', redactedProperties='" + redactedProperties + "'}";
    }

    /**
     * Each build() creates a new instance from the current values; fields never set stay null, and
     * every instance built shares the same map and set references.
     */
    public static class Builder {
        private String eventListenerName;
        private String type;
        private String owner;
        private String description;
        private Map<String, String> properties;
        private Set<String> redactedProperties;

        /**
         * The constructor is private, so newBuilder() is the only entry point.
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

        public Builder setOwner(String owner) {
            this.owner = owner;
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

        public Builder setRedactedProperties(Set<String> redactedProperties) {
            this.redactedProperties = redactedProperties;
            return this;
        }

        public EventListenerInfo build() {
            return new EventListenerInfo(eventListenerName, type, owner, description, properties, redactedProperties);
        }
    }
}
