package ru.valvario.catalog.core;

import java.util.List;

/**
 * Represents a paginated result set.
 *
 * The class encapsulates a page of data, along with tokens for navigating
 * between pages. The data page itself is represented by a list, and the
 * navigation tokens are strings that can be used to retrieve the next
 * or previous pages.
 *
 * @param <T> The type of the data elements in the page.
 */
public record PageData<T>(List<T> pageData, String nextPageToken, String prevPageToken) {}
