/*
 * Manages event listeners through thin pass-throughs to the shared internal client.
 * listAllEventListeners drains the paged listing into a single list by following next-page tokens.
 */
package ru.valvario.catalog.spi.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;

import ru.valvario.catalog.spi.client.internal.InternalCatalogClient;
import ru.valvario.catalog.spi.model.EventListenerCreateRequest;
import ru.valvario.catalog.spi.model.EventListenerInfo;
import ru.valvario.catalog.spi.model.EventListenerListResponse;
import ru.valvario.catalog.spi.model.EventListenerUpdateRequest;
import ru.valvario.catalog.spi.model.UpdateResponse;

public class CatalogEventListenerClient {
    private final InternalCatalogClient delegate;

    public CatalogEventListenerClient(InternalCatalogClient delegate) {
        this.delegate = delegate;
    }

    public void createEventListener(EventListenerCreateRequest request) {
        delegate.createEventListener(request);
    }

    public UpdateResponse updateEventListener(String listenerName, EventListenerUpdateRequest request) {
        return delegate.updateEventListener(listenerName, request);
    }

    public void deleteEventListener(String listenerName) {
        delegate.deleteEventListener(listenerName);
    }

    public EventListenerInfo getEventListener(String listenerName) {
        return delegate.getEventListener(listenerName);
    }

    public EventListenerListResponse listEventListeners(ResultPage page) {
        return delegate.listEventListeners(page);
    }

    /**
     * Starts with no token and sends no page size, and repeats while the response carries a
     * next-page token. For example, a page of 2 items with token t1 followed by a page of 1 item
     * with a null token gives a list of 3 in server order after two calls.
     */
    public List<EventListenerInfo> listAllEventListeners() {
        var res = new ArrayList<EventListenerInfo>();

        String nextPageToken = null;

        do {
            // Optional.ofNullable turns the initial null into an empty token, which asks for the
            // first page.
            var response = listEventListeners(new ResultPage(Optional.ofNullable(nextPageToken), OptionalInt.empty()));
            res.addAll(response.getItems());
            nextPageToken = response.getNextPageToken();
        } while (nextPageToken != null);

        return res;
    }
}
