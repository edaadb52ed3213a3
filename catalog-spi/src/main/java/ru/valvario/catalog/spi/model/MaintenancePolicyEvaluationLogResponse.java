/*
 * One page of maintenance policy evaluation log entries, serialized as an items array plus
 * next-page-token and prev-page-token keys. Jackson reads it through the annotated constructor and
 * writes it through getters with the same keys. The Builder sets the same three values for code
 * that creates a page directly.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.List;
import java.util.Objects;

@JsonTypeName(value = "MaintenancePolicyEvaluationLogResponse")
public class MaintenancePolicyEvaluationLogResponse {

  /**
   * The list is stored and returned as given, so it may be null or empty, and changes made through
   * the caller's reference show up here.
   */
  private final List<MaintenancePolicyEvaluationLogItem> items;

  /**
   * Both tokens are passed through as plain strings: this class neither creates nor parses them,
   * and either may be null.
   */
  private final String nextPageToken;
  private final String prevPageToken;

  @JsonCreator
  public MaintenancePolicyEvaluationLogResponse(
      @JsonProperty(value = "items") List<MaintenancePolicyEvaluationLogItem> items,
      @JsonProperty(value = "next-page-token") String nextPageToken,
      @JsonProperty(value = "prev-page-token") String prevPageToken) {
    this.items = items;
    this.nextPageToken = nextPageToken;
    this.prevPageToken = prevPageToken;
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  @JsonProperty(value = "items")
  public List<MaintenancePolicyEvaluationLogItem> getItems() {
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
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    final MaintenancePolicyEvaluationLogResponse maintenancePolicyEvaluationLogResponse = (MaintenancePolicyEvaluationLogResponse) o;
    // List.equals compares entries in order, so two pages holding the same items in a different
    // order are unequal.
    return Objects.equals(items, maintenancePolicyEvaluationLogResponse.items) &&
        Objects.equals(nextPageToken, maintenancePolicyEvaluationLogResponse.nextPageToken) &&
        Objects.equals(prevPageToken, maintenancePolicyEvaluationLogResponse.prevPageToken);
  }

  @Override
  public int hashCode() {
    return Objects.hash(items, nextPageToken, prevPageToken);
  }

  @Override
  public String toString() {
    // items prints through the list's toString, which calls each entry's toString in turn, so the
    // output grows with the number of items on the page.
    return "MaintenancePolicyEvaluationLogResponse{" +
        "items='" + items + '\'' +
        ", nextPageToken='" + nextPageToken + '\'' +
        ", prevPageToken='" + prevPageToken + '\'' +
        '}';
  }

  public static class Builder {

    private List<MaintenancePolicyEvaluationLogItem> items;
    private String nextPageToken;
    private String prevPageToken;

    private Builder() {
    }

    public Builder setItems(final List<MaintenancePolicyEvaluationLogItem> items) {
      this.items = items;
      return this;
    }

    public Builder setNextPageToken(final String nextPageToken) {
      this.nextPageToken = nextPageToken;
      return this;
    }

    public Builder setPrevPageToken(final String prevPageToken) {
      this.prevPageToken = prevPageToken;
      return this;
    }

    /**
     * Builds from whatever has been set, so an items list that was never set stays null rather
     * than becoming an empty list.
     */
    public MaintenancePolicyEvaluationLogResponse build() {
      return new MaintenancePolicyEvaluationLogResponse(items, nextPageToken, prevPageToken);
    }
  }
}
