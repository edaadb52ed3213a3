/*
 * Thin facade over InternalCatalogClient for compute engines, passing each argument through
 * unchanged to the matching delegate method. Engines are addressed by name for update, delete,
 * check and get. listAllEngines builds on listEngines by following continuation tokens page after
 * page and gathering every engine into one list.
 */
package ru.valvario.catalog.spi.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;

import ru.valvario.catalog.spi.client.internal.InternalCatalogClient;
import ru.valvario.catalog.spi.model.ComputeEngineCheckResponse;
import ru.valvario.catalog.spi.model.ComputeEngineCreateRequest;
import ru.valvario.catalog.spi.model.ComputeEngineInfo;
import ru.valvario.catalog.spi.model.ComputeEngineListResponse;
import ru.valvario.catalog.spi.model.ComputeEngineUpdateRequest;

public class CatalogComputeEngineClient {
    private final InternalCatalogClient delegate;

    public CatalogComputeEngineClient(InternalCatalogClient delegate) {
        this.delegate = delegate;
    }

    public void createEngine(ComputeEngineCreateRequest request) {
        delegate.createComputeEngine(request);
    }

    public void updateEngine(String engineName, ComputeEngineUpdateRequest request) {
        delegate.updateComputeEngine(engineName, request);
    }

    public void deleteEngine(String engineName) {
        delegate.deleteComputeEngine(engineName);
    }

    public ComputeEngineCheckResponse checkEngine(String engineName) {
        return delegate.checkComputeEngine(engineName);
    }

    public ComputeEngineInfo getEngine(String engineName) {
        return delegate.getComputeEngine(engineName);
    }

    /**
     * Returns one page only; the caller must pass the response's next page token back in a new
     * ResultPage to get the following page.
     */
    public ComputeEngineListResponse listEngines(ResultPage page) {
        return delegate.listComputeEngines(page);
    }

    /**
     * Begins with a null token, which Optional.ofNullable turns into an empty pageToken, so the
     * first request asks for the first page. No page size is set, so the delegate decides how many
     * items each page holds. For example, responses carrying tokens "p2", then "p3", then null
     * make three requests and yield one list in the order the pages arrived.
     */
    public List<ComputeEngineInfo> listAllEngines() {
        List<ComputeEngineInfo> res = new ArrayList<>();
        String nextPageToken = null;
        do {
            ComputeEngineListResponse response =
                    listEngines(new ResultPage(Optional.ofNullable(nextPageToken), OptionalInt.empty()));
            res.addAll(response.getItems());
            nextPageToken = response.getNextPageToken();
        } while (nextPageToken != null);

        return res;
    }
}
