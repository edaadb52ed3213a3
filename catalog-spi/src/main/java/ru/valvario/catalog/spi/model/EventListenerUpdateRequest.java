/*
 * Describes a partial change to an existing event listener: a new name, a new description,
 * properties to add or overwrite, and property keys to remove. The name and description are typed
 * StringValue rather than String, so each can be null on its own, apart from whatever a
 * StringValue object holds. Jackson fills the object from hyphenated JSON keys through the
 * annotated constructor, and Java callers use newBuilder() and build(). Nothing here stops the
 * same key from appearing in both updatedProperties and removedProperties.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Параметры изменения Event Listener
 */
@JsonTypeName("EventListenerUpdateRequest")
public class EventListenerUpdateRequest {
    /**
     * Under Jackson's default settings a key missing from the JSON leaves the field null, which
     * differs from a StringValue object being present.
     */
    private final StringValue newEventListenerName;
    private final StringValue description;
    /**
     * Kept separate from removedProperties; the constructor never compares the two, so one key can
     * occur in both.
     */
    private final Map<String, String> updatedProperties;
    private final Set<String> removedProperties;

    @JsonCreator
    public EventListenerUpdateRequest(
            @JsonProperty("new-event-listener-name") StringValue newEventListenerName,
            @JsonProperty("description") StringValue description,
            @JsonProperty("updated-properties") Map<String, String> updatedProperties,
            @JsonProperty("removed-properties") Set<String> removedProperties
    ) {
        this.newEventListenerName = newEventListenerName;
        this.description = description;
        this.updatedProperties = updatedProperties;
        // The map and set are stored by reference, so a caller that changes them after
        // construction also changes this request and its hash.
        this.removedProperties = removedProperties;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @JsonProperty("new-event-listener-name")
    public StringValue getNewEventListenerName() {
        return newEventListenerName;
    }

    @JsonProperty("description")
    public StringValue getDescription() {
        return description;
    }

    /**
     * Добавление или изменение свойств Event Listener
     */
    @JsonProperty("updated-properties")
    public Map<String, String> getUpdatedProperties() {
        return updatedProperties;
    }

    /**
     * Удаление свойств Event Listener
     */
    @JsonProperty("removed-properties")
    public Set<String> getRemovedProperties() {
        return removedProperties;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || getClass() != object.getClass()) {
            return false;
        }
        EventListenerUpdateRequest that = (EventListenerUpdateRequest) object;
        // Compares all four fields with null-safe Objects.equals; the two StringValue fields rely
        // on StringValue's own equals.
        return Objects.equals(this.newEventListenerName, that.newEventListenerName) && Objects.equals(this.description, that.description) && Objects.equals(this.updatedProperties, that.updatedProperties) && Objects.equals(this.removedProperties, that.removedProperties);
    }

    @Override
    public int hashCode() {
        return Objects.hash(newEventListenerName, description, updatedProperties, removedProperties);
    }

    @Override
    public String toString() {
        // The StringValue fields print through StringValue.toString inside quotes, and a missing
        // one shows as 'null'.
        return "EventListenerUpdateRequest{" + "newEventListenerName='" + newEventListenerName + "', description='" + description + "', updatedProperties='" + updatedProperties + "', removedProperties='" + removedProperties + "'}";
    }

    /**
     * Each build() creates a new request from the current values; fields never set stay null, and
     * every request built shares the same collection references.
     */
    public static class Builder {
        private StringValue newEventListenerName;
        private StringValue description;
        private Map<String, String> updatedProperties;
        private Set<String> removedProperties;

        private Builder() {
        }

        public Builder setNewEventListenerName(StringValue newEventListenerName) {
            this.newEventListenerName = newEventListenerName;
            return this;
        }

        public Builder setDescription(StringValue description) {
            this.description = description;
            return this;
        }

        public Builder setUpdatedProperties(Map<String, String> updatedProperties) {
            this.updatedProperties = updatedProperties;
            return this;
        }

        public Builder setRemovedProperties(Set<String> removedProperties) {
            this.removedProperties = removedProperties;
            return this;
        }

        public EventListenerUpdateRequest build() {
            return new EventListenerUpdateRequest(newEventListenerName, description, updatedProperties, removedProperties);
        }
    }
}
