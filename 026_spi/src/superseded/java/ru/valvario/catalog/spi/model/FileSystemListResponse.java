/*
 * Holds one page of file-system entries plus a token for fetching the next page, as an immutable
 * value that Jackson reads and writes under the JSON keys items and next-page-token. An instance
 * comes either from the annotated constructor during deserialization or from the Builder, whose
 * build call passes its two fields straight to that same constructor. The list is kept by
 * reference as given, not copied.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.List;
import java.util.Objects;

@JsonTypeName("FileSystemListResponse")
public class FileSystemListResponse {

    private final List<FileSystemInfo> items;
    private final String nextPageToken;

    /**
     * Jackson calls this constructor with the values found under the two keys. A key absent from
     * the input arrives as null, and nothing here rejects a null or empty list.
     */
    @JsonCreator
    public FileSystemListResponse(
            @JsonProperty("items") List<FileSystemInfo> items,
            @JsonProperty("next-page-token") String nextPageToken) {
        this.items = items;
        this.nextPageToken = nextPageToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @JsonProperty("items")
    public List<FileSystemInfo> getItems() {
        return items;
    }

    @JsonProperty("next-page-token")
    public String getNextPageToken() {
        return nextPageToken;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing with getClass means an instance of a subclass is never equal to this class,
        // which keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        FileSystemListResponse fileSystemListResponse = (FileSystemListResponse) o;
        return Objects.equals(items, fileSystemListResponse.items) &&
            Objects.equals(nextPageToken, fileSystemListResponse.nextPageToken);
    }

    @Override
    public int hashCode() {
        return Objects.hash(items, nextPageToken);
    }

    @Override
    public String toString() {
        // For example, an empty list and no token print as FileSystemListResponse{items='[]',
        // nextPageToken='null'}.
        return "FileSystemListResponse{" +
            "items='" + items + '\'' +
            ", nextPageToken='" + nextPageToken + '\'' +
            '}';
    }

    /**
     * Each setter overwrites its field and returns the same builder so calls chain. Fields never
     * set stay null.
     */
    public static class Builder {

        private List<FileSystemInfo> items;
        private String nextPageToken;

        private Builder() {
        }

        public Builder setItems(List<FileSystemInfo> items) {
            this.items = items;
            return this;
        }

        public Builder setNextPageToken(String nextPageToken) {
            this.nextPageToken = nextPageToken;
            return this;
        }

        public FileSystemListResponse build() {
            return new FileSystemListResponse(items, nextPageToken);
        }

    }

}
