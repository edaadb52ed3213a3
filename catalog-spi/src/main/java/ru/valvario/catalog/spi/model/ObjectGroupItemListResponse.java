/*
 * Holds one page of ObjectGroupItemInfo entries plus two page tokens, tied to the JSON keys
 * "items", "next-page-token" and "prev-page-token". The annotated constructor and getters give
 * Jackson a matching read and write path. The Builder offers chained setters that end in the same
 * constructor. The list is held by reference rather than copied, so the response stays equal to
 * another only as long as neither underlying list is changed.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.List;
import java.util.Objects;

@JsonTypeName("ObjectGroupItemListResponse")
public class ObjectGroupItemListResponse {

  private final List<ObjectGroupItemInfo> items;

  private final String nextPageToken;

  private final String prevPageToken;

  @JsonCreator
  public ObjectGroupItemListResponse(
      @JsonProperty("items") List<ObjectGroupItemInfo> items,
      @JsonProperty("next-page-token") String nextPageToken,
      @JsonProperty("prev-page-token") String prevPageToken) {
    this.items = items;
    this.nextPageToken = nextPageToken;
    // No defaulting happens here: an absent token or list stays null rather than becoming an empty
    // value.
    this.prevPageToken = prevPageToken;
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  @JsonProperty("items")
  public List<ObjectGroupItemInfo> getItems() {
    // Exposes the stored list directly, so changes made through it are visible to every holder of
    // this response.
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
    ObjectGroupItemListResponse objectGroupItemListResponse =
        (ObjectGroupItemListResponse) o;
    // Two pages match only with equal items in the same order and matching tokens, where a null
    // equals only null.
    return Objects.equals(this.items,
        objectGroupItemListResponse.items) && Objects.equals(this.nextPageToken,
        objectGroupItemListResponse.nextPageToken) && Objects.equals(
        this.prevPageToken, objectGroupItemListResponse.prevPageToken);
  }

  @Override
  public int hashCode() {
    // Mirrors equals over items, nextPageToken and prevPageToken, so the hash contract holds while
    // the list is unchanged.
    return Objects.hash(items, nextPageToken, prevPageToken);
  }

  @Override
  public String toString() {
    // Prints each field inside single quotes, with the list shown through its own toString.
    return "ObjectGroupItemListResponse{" +
        "items='" + items + '\'' +
        ", nextPageToken='" + nextPageToken + '\'' +
        ", prevPageToken='" + prevPageToken + '\'' +
        '}';
  }

  public static class Builder {

    private List<ObjectGroupItemInfo> items;

    private String nextPageToken;

    private String prevPageToken;

    private Builder() {
    }

    public Builder setItems(List<ObjectGroupItemInfo> items) {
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
     * Values never set reach the constructor as null.
     */
    public ObjectGroupItemListResponse build() {
      return new ObjectGroupItemListResponse(items, nextPageToken, prevPageToken);
    }
  }
}
