package ru.valvario.catalog.core;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.function.Function;

import ru.valvario.catalog.spi.client.ResultPage;

import static com.google.common.base.Verify.verify;

/**
 * Provides an iterator over paginated results, allowing traversal of data
 * across multiple pages without needing to handle pagination details externally.
 * <p>
 * The iterator fetches subsequent pages of results automatically as needed.
 *
 * @param <T> The type of the data elements in the paginated results.
 */
public class ResultPageIterator<T>
        implements Iterator<T>
{
    private final Function<ResultPage, PageData<T>> pageFunction;
    /**
     * Always positive, and sent with every page request.
     */
    private final OptionalInt pageSize;

    private String nextPageToken;
    private Iterator<T> currentPageIterator;

    public ResultPageIterator(Function<ResultPage, PageData<T>> pageFunction, int pageSize)
    {
        verify(pageSize > 0);

        this.pageFunction = pageFunction;
        this.pageSize = OptionalInt.of(pageSize);
    }

    @Override
    public boolean hasNext()
    {
        ResultPage nextPage;

        // The first call to hasNext fetches the first page without a token.
        if (currentPageIterator == null) {
            nextPage = new ResultPage(Optional.empty(), pageSize);
        }
        else {
            if (currentPageIterator.hasNext()) {
                return true;
            }

            // A null token marks the last page.
            if (nextPageToken == null) {
                return false;
            }

            nextPage = new ResultPage(Optional.of(nextPageToken), pageSize);
        }

        // hasNext may perform a remote fetch, so each call can be costly once a page is used up.
        PageData<T> pageData = pageFunction.apply(nextPage);

        nextPageToken = pageData.nextPageToken();
        currentPageIterator = pageData.pageData().iterator();

        // A page that comes back empty ends iteration, even if it carries a next token.
        return currentPageIterator.hasNext();
    }

    @Override
    public T next()
    {
        // next() never fetches. Callers must call hasNext() first, otherwise this throws, or the
        // page iterator throws once its page is used up.
        if (currentPageIterator == null) {
            throw new NoSuchElementException();
        }

        return currentPageIterator.next();
    }
}
