/*
 * Holds one page of ObjectGroupInfo entries together with the next and previous page tokens, under
 * the JSON keys "items", "next-page-token" and "prev-page-token". Jackson reads through the
 * @JsonCreator constructor and writes through the annotated getters. The Builder reaches the same
 * constructor by position. The constructor copies nothing and checks nothing: the list reference
 * and both tokens are kept exactly as supplied.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.List;
import java.util.Objects;

@JsonTypeName("ObjectGroupListResponse")
public class ObjectGroupListResponse {

  private final List<ObjectGroupInfo> items;

  private final String nextPageToken;

  private final String prevPageToken;

  @JsonCreator
  public ObjectGroupListResponse(
      @JsonProperty("items") List<ObjectGroupInfo> items,
      @JsonProperty("next-page-token") String nextPageToken,
      @JsonProperty("prev-page-token") String prevPageToken) {
    this.items = items;
    this.nextPageToken = nextPageToken;
    // Any combination of null list and null tokens is accepted here.
    this.prevPageToken = prevPageToken;
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  @JsonProperty("items")
  public List<ObjectGroupInfo> getItems() {
    // Returns the held list itself rather than a copy.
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
    ObjectGroupListResponse objectGroupListResponse = (ObjectGroupListResponse) o;
    // Each field is compared with null-safe Objects.equals, and the list comparison goes element
    // by element in order through ObjectGroupInfo.equals.
    return Objects.equals(this.items, objectGroupListResponse.items) && Objects.equals(
        this.nextPageToken, objectGroupListResponse.nextPageToken) && Objects.equals(
        this.prevPageToken, objectGroupListResponse.prevPageToken);
  }

  @Override
  public int hashCode() {
    // Combines the same three fields that equals checks, so equal responses always hash alike.
    return Objects.hash(items, nextPageToken, prevPageToken);
  }

  @Override
  public String toString() {
    // A null list prints as 'null' and an empty list as '[]', both inside quotes.
    return "ObjectGroupListResponse{" +
        "items='" + items + '\'' +
        ", nextPageToken='" + nextPageToken + '\'' +
        ", prevPageToken='" + prevPageToken + '\'' +
        '}';
  }

  public static class Builder {

    private List<ObjectGroupInfo> items;

    private String nextPageToken;

    private String prevPageToken;

    private Builder() {
    }

    public Builder setItems(List<ObjectGroupInfo> items) {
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

    public ObjectGroupListResponse build() {
      // Produces a new response on every call, with unset fields left null.
      return new ObjectGroupListResponse(items, nextPageToken, prevPageToken);
    }
  }
}
