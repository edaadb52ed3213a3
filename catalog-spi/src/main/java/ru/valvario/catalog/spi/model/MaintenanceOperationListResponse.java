/*
 * Holds one page of MaintenanceOperationInfo entries with next and previous page tokens, mapped to
 * the JSON keys "items", "next-page-token" and "prev-page-token". Jackson deserializes through the
 * annotated constructor and serializes through the getters carrying the same keys. The Builder
 * collects the three values and hands them to that constructor. The constructor keeps the list
 * reference it is given and stores both tokens unchanged, so nothing here guarantees a non-null
 * list or any token format.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.List;
import java.util.Objects;

@JsonTypeName("MaintenanceOperationListResponse")
public class MaintenanceOperationListResponse {

  private final List<MaintenanceOperationInfo> items;

  private final String nextPageToken;

  private final String prevPageToken;

  @JsonCreator
  public MaintenanceOperationListResponse(
      @JsonProperty("items") List<MaintenanceOperationInfo> items,
      @JsonProperty("next-page-token") String nextPageToken,
      @JsonProperty("prev-page-token") String prevPageToken) {
    this.items = items;
    this.nextPageToken = nextPageToken;
    // All three assignments are plain stores; a null list, empty list or null token is accepted as
    // is.
    this.prevPageToken = prevPageToken;
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  @JsonProperty("items")
  public List<MaintenanceOperationInfo> getItems() {
    // Hands out the same list object the response holds, so callers share it.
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
    MaintenanceOperationListResponse maintenanceOperationListResponse =
        (MaintenanceOperationListResponse) o;
    // The items are compared through List.equals, which needs equal sizes and equal elements in
    // the same positions; the tokens are compared with null-tolerant Objects.equals.
    return Objects.equals(this.items,
        maintenanceOperationListResponse.items) && Objects.equals(this.nextPageToken,
        maintenanceOperationListResponse.nextPageToken) && Objects.equals(
        this.prevPageToken, maintenanceOperationListResponse.prevPageToken);
  }

  @Override
  public int hashCode() {
    // Hashes the same three fields as equals, so two equal pages always produce the same hash.
    return Objects.hash(items, nextPageToken, prevPageToken);
  }

  @Override
  public String toString() {
    // The quotes around the list text and the tokens are literal; a null token prints as 'null'
    // and cannot be told apart from that text.
    return "MaintenanceOperationListResponse{" +
        "items='" + items + '\'' +
        ", nextPageToken='" + nextPageToken + '\'' +
        ", prevPageToken='" + prevPageToken + '\'' +
        '}';
  }

  public static class Builder {

    private List<MaintenanceOperationInfo> items;

    private String nextPageToken;

    private String prevPageToken;

    private Builder() {
    }

    public Builder setItems(List<MaintenanceOperationInfo> items) {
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
     * Each call returns a fresh response built from the builder's current state, so the builder
     * can be changed and used again.
     */
    public MaintenanceOperationListResponse build() {
      return new MaintenanceOperationListResponse(items, nextPageToken, prevPageToken);
    }
  }
}
