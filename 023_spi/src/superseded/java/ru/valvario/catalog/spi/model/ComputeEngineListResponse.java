/*
 * Immutable JSON value for a listing result: a list of ComputeEngineInfo items and a
 * next-page-token string. Jackson maps it through the annotated constructor and getters, and the
 * builder offers the same fields to code. equals and hashCode compare the list and the token
 * together.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.List;
import java.util.Objects;

@JsonTypeName("ComputeEngineListResponse")
public class ComputeEngineListResponse {
  /**
   * The list is kept by reference without a copy, and it is null when the JSON leaves out items.
   */
  private final List<ComputeEngineInfo> items;
  private final String nextPageToken;

  @JsonCreator
  public ComputeEngineListResponse(
          @JsonProperty(value = "items") List<ComputeEngineInfo> items, 
          @JsonProperty(value = "next-page-token") String nextPageToken
  ) {
    this.items = items;
    this.nextPageToken = nextPageToken;
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  @JsonProperty("items")
  public List<ComputeEngineInfo> getItems() {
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
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ComputeEngineListResponse computeEngineListResponse = (ComputeEngineListResponse) o;
    // List equality is order-sensitive and relies on ComputeEngineInfo.equals. The same engines in
    // a different order therefore make two responses unequal.
    return Objects.equals(items, computeEngineListResponse.items)
        && Objects.equals(nextPageToken, computeEngineListResponse.nextPageToken);
  }

  @Override
  public int hashCode() {
    return Objects.hash(items, nextPageToken);
  }

  @Override
  public String toString() {
    // Each item's own toString is embedded, so the output grows with the number of listed engines.
    return "ComputeEngineListResponse{"
        + "items='" + items + "', "
        + "nextPageToken='" + nextPageToken + "'"
        + "}";
  }

  public static class Builder {
    private List<ComputeEngineInfo> items;
    private String nextPageToken;

    private Builder() {}

    public Builder setItems(List<ComputeEngineInfo> items) {
      this.items = items;
      return this;
    }

    public Builder setNextPageToken(String nextPageToken) {
      this.nextPageToken = nextPageToken;
      return this;
    }

    public ComputeEngineListResponse build() {
      return new ComputeEngineListResponse(items, nextPageToken);
    }
  }
}
