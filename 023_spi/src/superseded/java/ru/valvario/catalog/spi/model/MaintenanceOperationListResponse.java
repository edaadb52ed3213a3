/*
 * Value type for one page of maintenance operations: a list of MaintenanceOperationInfo items plus
 * a token, serialized with the keys items and next-page-token. Jackson reads it through the
 * annotated constructor and writes it through the annotated getters. newBuilder offers the same
 * construction with chained setters.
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

  /**
   * Both arguments may be null; a missing key in the JSON yields null, and the list is kept as the
   * reference passed in.
   */
  @JsonCreator
  public MaintenanceOperationListResponse(
      @JsonProperty("items") List<MaintenanceOperationInfo> items,
      @JsonProperty("next-page-token") String nextPageToken
  ) {
    this.items = items;
    this.nextPageToken = nextPageToken;
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  @JsonProperty("items")
  public List<MaintenanceOperationInfo> getItems() {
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

    MaintenanceOperationListResponse maintenanceOperationListResponse = (MaintenanceOperationListResponse) o;

    // List equality runs element by element in order using MaintenanceOperationInfo.equals, so two
    // pages holding the same items in a different order are not equal.
    return Objects.equals(this.items, maintenanceOperationListResponse.items) &&
        Objects.equals(this.nextPageToken, maintenanceOperationListResponse.nextPageToken);
  }

  @Override
  public int hashCode() {
    // With both fields null this returns 961, that is 31 * 31, because each null adds 0.
    return Objects.hash(items, nextPageToken);
  }

  @Override
  public String toString() {

    return "MaintenanceOperationListResponse{" +
        "items='" + items + '\'' +
        ", nextPageToken='" + nextPageToken + '\'' +
        '}';
  }

  public static class Builder {

    private List<MaintenanceOperationInfo> items;
    private String nextPageToken;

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

    /**
     * Fields never set reach the constructor as null.
     */
    public MaintenanceOperationListResponse build() {
      return new MaintenanceOperationListResponse(items, nextPageToken);
    }
  }
}
