/*
 * Rewinds Iceberg view metadata to a chosen version. Versions later than it and the history
 * entries that refer to them are dropped, and the chosen version becomes current.
 */
package org.apache.iceberg.view;

import com.google.common.base.Verify;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ViewMetadataUtils
{
    private ViewMetadataUtils() {}

    public static ViewMetadata adjustToVersion(ViewMetadata viewMetadata, int currentVersionId)
    {
        ViewVersion currentVersion = viewMetadata.version(currentVersionId);
        // Throws VerifyException when the id is not among the view's versions.
        Verify.verify(currentVersion != null);
        // Versions 1, 2 and 3 at times 100, 200 and 300, rewound to version 2, keep 1 and 2.
        long maxTimestampMillis = currentVersion.timestampMillis();
        List<ViewVersion> versions = new ArrayList<>();
        Set<Integer> requiredVersionIds = new HashSet<>();
        for (ViewVersion version : viewMetadata.versions()) {
            if (version.timestampMillis() > maxTimestampMillis) {
                continue;
            }
            versions.add(version);
            requiredVersionIds.add(version.versionId());
        }
        List<ViewHistoryEntry> filteredHistory = viewMetadata.history().stream()
                .filter(entry -> requiredVersionIds.contains(entry.versionId())).toList();
        // Schemas and properties carry over unchanged, and the changes list is empty.
        return ImmutableViewMetadata.of(
                viewMetadata.uuid(),
                viewMetadata.formatVersion(),
                viewMetadata.location(),
                viewMetadata.schemas(),
                currentVersionId,
                versions,
                filteredHistory,
                viewMetadata.properties(),
                List.of(),
                viewMetadata.metadataFileLocation());
    }
}
