/*
 * Declares persistence operations for event listeners: conditional create, update and delete,
 * owner change, lookup by name, and paged listing narrowed by a caller-supplied predicate.
 */
package ru.valvario.catalog.store;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import ru.valvario.catalog.core.PageData;
import ru.valvario.catalog.core.eventlistener.EventListenerDetails;
import ru.valvario.catalog.spi.client.ResultPage;

/**
 * Mutators identify a listener by id. The type is set only at creation and cannot be changed
 * through updateIfExists.
 */
public interface EventListenerStore
{
    boolean createIfNotExists(
            UUID eventListenerId,
            String name,
            String type,
            String description,
            Map<String, String> properties,
            UUID ownerId);

    boolean updateIfExists(
            UUID eventListenerId,
            String name,
            String description,
            Map<String, String> properties);

    /**
     * Delete takes the name as well as the id, while updateIfExists and updateOwner need only the
     * id.
     */
    boolean deleteIfExists(UUID eventListenerId, String name);

    boolean updateOwner(UUID eventListenerId, UUID ownerId);

    /**
     * The only single-listener lookup, and it is keyed by name.
     */
    Optional<EventListenerDetails> details(String name);

    PageData<EventListenerDetails> list(ResultPage page, Predicate<EventListenerDetails> filter);
}
