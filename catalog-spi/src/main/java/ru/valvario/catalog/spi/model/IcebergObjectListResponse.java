/*
 * Holds one page of IcebergObjectInfo results plus two page tokens, mapped to the JSON keys
 * "items", "next-page-token" and "prev-page-token". Jackson and the Builder both end in the same
 * constructor. It stores the list reference as given, so later changes to the caller's list show
 * through getItems() and alter equals and hashCode. The tokens are opaque strings that are stored
 * unchecked and may be null.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.List;
import java.util.Objects;

@JsonTypeName("IcebergObjectListResponse")
public class IcebergObjectListResponse {

  private final List<IcebergObjectInfo> items;

  private final String nextPageToken;

  private final String prevPageToken;

  @JsonCreator
  public IcebergObjectListResponse(
      @JsonProperty("items") List<IcebergObjectInfo> items,
      @JsonProperty("next-page-token") String nextPageToken,
      @JsonProperty("prev-page-token") String prevPageToken) {
    this.items = items;
    this.nextPageToken = nextPageToken;
    this.prevPageToken = prevPageToken;
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  @JsonProperty("items")
  public List<IcebergObjectInfo> getItems() {
    // Returns the stored list itself, so whatever a caller does to it changes this response.
    return items;
  }

  @JsonProperty("next-page-token")
  public String getNextPageToken() {
    return nextPageToken;
  }

  @JsonProperty("prev-page-token")
  public String getPrevPageToken() {
    return prevPageToken;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    IcebergObjectListResponse icebergObjectListResponse =
        (IcebergObjectListResponse) o;
    // List equality follows the List contract, element by element and in order, so the same items
    // in another order do not make two responses equal.
    return Objects.equals(this.items, icebergObjectListResponse.items) && Objects.equals(
        this.nextPageToken, icebergObjectListResponse.nextPageToken) && Objects.equals(
        this.prevPageToken, icebergObjectListResponse.prevPageToken);
  }

  @Override
  public int hashCode() {
    // Uses the same three fields as equals; because the list is hashed by content, the hash
    // changes if the list is modified after construction.
    return Objects.hash(items, nextPageToken, prevPageToken);
  }

  @Override
  public String toString() {
    // The list is rendered through its own toString and then wrapped in quotes, and null tokens
    // print as 'null'.
    return "IcebergObjectListResponse{" +
        "items='" + items + '\'' +
        ", nextPageToken='" + nextPageToken + '\'' +
        ", prevPageToken='" + prevPageToken + '\'' +
        '}';
  }

  public static class Builder {

    private List<IcebergObjectInfo> items;

    private String nextPageToken;

    private String prevPageToken;

    private Builder() {
    }

    public Builder setItems(List<IcebergObjectInfo> items) {
      this.items = items;
      return this;
    }

    public Builder setNextPageToken(String nextPageToken) {
      this.nextPageToken = nextPageToken;
      return this;
    }

    public Builder setPrevPageToken(String prevPageToken) {
      this.prevPageToken = prevPageToken;
      return this;
    }

    /**
     * Fields never set are passed as null, so an empty builder yields a response with null items
     * rather than an empty list.
     */
    public IcebergObjectListResponse build() {
      return new IcebergObjectListResponse(items, nextPageToken, prevPageToken);
    }
  }
}
