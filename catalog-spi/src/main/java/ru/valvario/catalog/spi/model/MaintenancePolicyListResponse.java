/*
 * Carries one page of maintenance policy summaries plus tokens for the next and previous pages,
 * under the JSON keys items, next-page-token and prev-page-token. Jackson reads it through the
 * annotated constructor and writes it through the getters, and code can assemble one with the
 * builder. The tokens are plain strings that this class neither checks nor builds.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.List;
import java.util.Objects;

@JsonTypeName("MaintenancePolicyListResponse")
public class MaintenancePolicyListResponse  {
  
  private final List<MaintenancePolicyInfo> items;
  private final String nextPageToken;
  private final String prevPageToken;

  /**
   * Keeps the list reference it receives without copying, so later changes to that list show
   * through getItems and alter equals and hashCode results. An absent items key leaves null, which
   * is distinct from an empty list.
   */
  @JsonCreator
  public MaintenancePolicyListResponse(
    @JsonProperty(value = "items") List<MaintenancePolicyInfo> items,
    @JsonProperty(value = "next-page-token") String nextPageToken,
    @JsonProperty(value = "prev-page-token") String prevPageToken
  ) {
    this.items = items;
    this.nextPageToken = nextPageToken;
    this.prevPageToken = prevPageToken;
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  @JsonProperty(value = "items")
  public List<MaintenancePolicyInfo> getItems() {
    return items;
  }

  @JsonProperty(value = "next-page-token")
  public String getNextPageToken() {
    return nextPageToken;
  }

  @JsonProperty(value = "prev-page-token")
  public String getPrevPageToken() {
    return prevPageToken;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    MaintenancePolicyListResponse maintenancePolicyListResponse = (MaintenancePolicyListResponse) o;
    // List equality compares element by element in order, using each policy summary's own equals.
    return Objects.equals(this.items, maintenancePolicyListResponse.items) && Objects.equals(this.nextPageToken, maintenancePolicyListResponse.nextPageToken) && Objects.equals(this.prevPageToken, maintenancePolicyListResponse.prevPageToken);
  }

  @Override
  public int hashCode() {
    return Objects.hash(items, nextPageToken, prevPageToken);
  }

  @Override
  public String toString() {
    // The list prints through its own toString inside quotes, for example items='[]' for an empty
    // page.
    return "MaintenancePolicyListResponse{" +
        "items='" + items + '\'' +
        ", nextPageToken='" + nextPageToken + '\'' +
        ", prevPageToken='" + prevPageToken + '\'' +
        '}';
  }

  /**
   * Setters overwrite and return this for chaining; fields never set reach the constructor as
   * null.
   */
  public static class Builder {
    private List<MaintenancePolicyInfo> items;

    private String nextPageToken;

    private String prevPageToken;

    private Builder() {}

    public Builder setItems(List<MaintenancePolicyInfo> items) {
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

    public MaintenancePolicyListResponse build() {
      return new MaintenancePolicyListResponse(items, nextPageToken, prevPageToken);
    }
  }
}
