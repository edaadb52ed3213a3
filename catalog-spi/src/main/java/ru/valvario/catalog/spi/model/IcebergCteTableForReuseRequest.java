/*
 * Carries a lookup keyed by a canonical plan string and a minimum remaining TTL. The two values
 * are serialized as JSON under canonical-plan and min-remaining-ttl through the annotated
 * constructor and getters, or built in Java with newBuilder, the two setters and build.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Objects;

@JsonTypeName("IcebergCteTableForReuseRequest")

public class IcebergCteTableForReuseRequest {
  
  /**
   * equals compares this by exact string equality, so two plans that differ only in whitespace or
   * letter case count as different requests.
   */
  private final String canonicalPlan;

  /**
   * A boxed Long that is null when the JSON omits the key. The code sets no unit, lower bound or
   * default for it.
   */
  private final Long minRemainingTtl;

  @JsonCreator
  public IcebergCteTableForReuseRequest(@JsonProperty("canonical-plan") String canonicalPlan, @JsonProperty("min-remaining-ttl") Long minRemainingTtl) {
    this.canonicalPlan = canonicalPlan;
    this.minRemainingTtl = minRemainingTtl;
  }
  
  public static Builder newBuilder() 
  {
    return new Builder();
  }
  
  
  @JsonProperty("canonical-plan")

  public String getCanonicalPlan() {
    return canonicalPlan;
  }

  
  @JsonProperty("min-remaining-ttl")

  public Long getMinRemainingTtl() {
    return minRemainingTtl;
  }

  

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    IcebergCteTableForReuseRequest icebergCteTableForReuseRequest = (IcebergCteTableForReuseRequest) o;
    return Objects.equals(this.canonicalPlan, icebergCteTableForReuseRequest.canonicalPlan) &&
        Objects.equals(this.minRemainingTtl, icebergCteTableForReuseRequest.minRemainingTtl);
  }

  @Override
  public int hashCode() {
    // Combines both fields in order. For example, a null plan with a null TTL hashes to 31 * 31 =
    // 961.
    return Objects.hash(canonicalPlan, minRemainingTtl);
  }

  @Override
  public String toString()  {
    return "IcebergCteTableForReuseRequest{" +
        "canonicalPlan='" + canonicalPlan + '\'' +
        ", minRemainingTtl='" + minRemainingTtl + '\'' +
    '}';
  }

  public static class Builder {
    
    private String canonicalPlan;
    
    private Long minRemainingTtl;
    
    private Builder() 
    {
    }
  
  
  
    public Builder setCanonicalPlan(String canonicalPlan) {
      this.canonicalPlan = canonicalPlan;
      return this;
    } 
  
    public Builder setMinRemainingTtl(Long minRemainingTtl) {
      this.minRemainingTtl = minRemainingTtl;
      return this;
    } 
  
  
  
    
    public IcebergCteTableForReuseRequest build() {
      return new IcebergCteTableForReuseRequest(canonicalPlan, minRemainingTtl);
    }
  }
}
