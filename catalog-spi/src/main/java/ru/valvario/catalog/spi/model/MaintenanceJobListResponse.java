/*
 * Holds one page of MaintenanceJobInfo records together with the tokens for the next and previous
 * pages, under the JSON keys "items", "next-page-token" and "prev-page-token". Reading goes
 * through the @JsonCreator constructor and writing through the annotated getters, and the Builder
 * feeds the same constructor. No field is copied or validated: the list is kept by reference and
 * both tokens are stored exactly as passed, null included.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.List;
import java.util.Objects;

@JsonTypeName("MaintenanceJobListResponse")
public class MaintenanceJobListResponse {

  private final List<MaintenanceJobInfo> items;

  private final String nextPageToken;

  private final String prevPageToken;

  @JsonCreator
  public MaintenanceJobListResponse(
      @JsonProperty("items") List<MaintenanceJobInfo> items,
      @JsonProperty("next-page-token") String nextPageToken,
      @JsonProperty("prev-page-token") String prevPageToken) {
    this.items = items;
    this.nextPageToken = nextPageToken;
    // The constructor does no checks, so a response may hold items with no tokens at all, or
    // tokens with a null list.
    this.prevPageToken = prevPageToken;
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  @JsonProperty("items")
  public List<MaintenanceJobInfo> getItems() {
    // The live stored list comes back, not a copy; adding to it mutates this response.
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
    MaintenanceJobListResponse maintenanceJobListResponse =
        (MaintenanceJobListResponse) o;
    // Equal only when both lists hold equal MaintenanceJobInfo records in the same order, each
    // compared on all nine of its fields, and both tokens match, with null matching null.
    return Objects.equals(this.items, maintenanceJobListResponse.items) && Objects.equals(
        this.nextPageToken, maintenanceJobListResponse.nextPageToken) && Objects.equals(
        this.prevPageToken, maintenanceJobListResponse.prevPageToken);
  }

  @Override
  public int hashCode() {
    // Hashes the same three fields that equals compares; the list's hash covers every job record
    // it holds.
    return Objects.hash(items, nextPageToken, prevPageToken);
  }

  @Override
  public String toString() {
    // Each job appears through MaintenanceJobInfo.toString, nested inside the quoted list text.
    return "MaintenanceJobListResponse{" +
        "items='" + items + '\'' +
        ", nextPageToken='" + nextPageToken + '\'' +
        ", prevPageToken='" + prevPageToken + '\'' +
        '}';
  }

  public static class Builder {

    private List<MaintenanceJobInfo> items;

    private String nextPageToken;

    private String prevPageToken;

    private Builder() {
    }

    public Builder setItems(List<MaintenanceJobInfo> items) {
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
     * Builds a new response from the current builder values on each call; an unset items field
     * stays null.
     */
    public MaintenanceJobListResponse build() {
      return new MaintenanceJobListResponse(items, nextPageToken, prevPageToken);
    }
  }
}
