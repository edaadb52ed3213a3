/*
 * Holds one page of object details, plus tokens for adjacent pages.
 */
package ru.valvario.catalog.core.objectgroup;

import java.util.List;

public record ObjectGroupObjectDetailsListResult(
        List<ObjectGroupObjectDetails> items,
        String nextPageToken,
        String prevPageToken
) {}
