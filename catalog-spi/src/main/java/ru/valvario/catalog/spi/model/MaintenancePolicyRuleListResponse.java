/*
 * Carries one page of maintenance policy rules plus tokens for the next and previous pages, under
 * the JSON keys items, next-page-token and prev-page-token. Jackson constructs it through the
 * annotated constructor and writes it through the getters, and the builder offers the same route
 * for code. Token values pass through as plain strings with no checks.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.List;
import java.util.Objects;

@JsonTypeName("MaintenancePolicyRuleListResponse")
public class MaintenancePolicyRuleListResponse  {
  
  private final List<MaintenancePolicyRuleInfo> items;
  private final String nextPageToken;
  private final String prevPageToken;

  /**
   * Keeps the list reference as given, not copied, so a caller changing that list afterwards
   * changes this object's items, equals and hashCode. A missing items key leaves null, not an
   * empty list.
   */
  @JsonCreator
  public MaintenancePolicyRuleListResponse(
    @JsonProperty(value = "items") List<MaintenancePolicyRuleInfo> items,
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
  public List<MaintenancePolicyRuleInfo> getItems() {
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
    MaintenancePolicyRuleListResponse maintenancePolicyRuleListResponse = (MaintenancePolicyRuleListResponse) o;
    // Lists compare element by element in order, so the same rules in a different order make two
    // responses unequal.
    return Objects.equals(this.items, maintenancePolicyRuleListResponse.items) && Objects.equals(this.nextPageToken, maintenancePolicyRuleListResponse.nextPageToken) && Objects.equals(this.prevPageToken, maintenancePolicyRuleListResponse.prevPageToken);
  }

  @Override
  public int hashCode() {
    return Objects.hash(items, nextPageToken, prevPageToken);
  }

  @Override
  public String toString() {
    // An empty page with no tokens prints items='[]', nextPageToken='null', prevPageToken='null'.
    return "MaintenancePolicyRuleListResponse{" +
        "items='" + items + '\'' +
        ", nextPageToken='" + nextPageToken + '\'' +
        ", prevPageToken='" + prevPageToken + '\'' +
        '}';
  }

  /**
   * Setters chain and overwrite, and build can be repeated. Every result shares whatever list was
   * last set.
   */
  public static class Builder {
    private List<MaintenancePolicyRuleInfo> items;

    private String nextPageToken;

    private String prevPageToken;

    private Builder() {}

    public Builder setItems(List<MaintenancePolicyRuleInfo> items) {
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

    public MaintenancePolicyRuleListResponse build() {
      return new MaintenancePolicyRuleListResponse(items, nextPageToken, prevPageToken);
    }
  }
}
