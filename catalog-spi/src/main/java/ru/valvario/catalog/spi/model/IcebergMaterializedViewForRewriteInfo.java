/*
 * Describes one materialized view by namespace name, view name, a plan string and a snapshot id,
 * read and written by Jackson under namespace-name, materialized-view-name, plan and snapshot-id.
 * The id is a boxed Long, so an absent or JSON null snapshot-id is kept as null rather than
 * becoming 0. An instance comes from either the annotated constructor or the Builder, which calls
 * the constructor with its four fields.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Objects;

@JsonTypeName("IcebergMaterializedViewForRewriteInfo")
public class IcebergMaterializedViewForRewriteInfo {

    private final String namespaceName;
    private final String materializedViewName;
    private final String plan;
    private final Long snapshotId;

    /**
     * A missing key arrives as null for every parameter, snapshotId included.
     */
    @JsonCreator
    public IcebergMaterializedViewForRewriteInfo(
            @JsonProperty("namespace-name") String namespaceName,
            @JsonProperty("materialized-view-name") String materializedViewName,
            @JsonProperty("plan") String plan,
            @JsonProperty("snapshot-id") Long snapshotId) {
        this.namespaceName = namespaceName;
        this.materializedViewName = materializedViewName;
        this.plan = plan;
        this.snapshotId = snapshotId;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @JsonProperty("namespace-name")
    public String getNamespaceName() {
        return namespaceName;
    }

    @JsonProperty("materialized-view-name")
    public String getMaterializedViewName() {
        return materializedViewName;
    }

    @JsonProperty("plan")
    public String getPlan() {
        return plan;
    }

    @JsonProperty("snapshot-id")
    public Long getSnapshotId() {
        return snapshotId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        IcebergMaterializedViewForRewriteInfo icebergMaterializedViewForRewriteInfo = (IcebergMaterializedViewForRewriteInfo) o;
        // Objects.equals on the Long compares by value, so two separately boxed ids of 42 are
        // equal even when they are different objects.
        return Objects.equals(namespaceName, icebergMaterializedViewForRewriteInfo.namespaceName) &&
            Objects.equals(materializedViewName, icebergMaterializedViewForRewriteInfo.materializedViewName) &&
            Objects.equals(plan, icebergMaterializedViewForRewriteInfo.plan) &&
            Objects.equals(snapshotId, icebergMaterializedViewForRewriteInfo.snapshotId);
    }

    @Override
    public int hashCode() {
        // This hashes the same four fields as equals. A null snapshotId contributes 0 to the hash.
        return Objects.hash(namespaceName, materializedViewName, plan, snapshotId);
    }

    @Override
    public String toString() {
        // The id is quoted like the strings. For example, a snapshotId of 42 prints as
        // snapshotId='42', and a missing one prints as snapshotId='null'.
        return "IcebergMaterializedViewForRewriteInfo{" +
            "namespaceName='" + namespaceName + '\'' +
            ", materializedViewName='" + materializedViewName + '\'' +
            ", plan='" + plan + '\'' +
            ", snapshotId='" + snapshotId + '\'' +
            '}';
    }

    /**
     * Each setter returns this for chaining, and fields never set stay null. Passing null to
     * setSnapshotId is allowed and yields a null id.
     */
    public static class Builder {

        private String namespaceName;
        private String materializedViewName;
        private String plan;
        private Long snapshotId;

        private Builder() {
        }

        public Builder setNamespaceName(String namespaceName) {
            this.namespaceName = namespaceName;
            return this;
        }

        public Builder setMaterializedViewName(String materializedViewName) {
            this.materializedViewName = materializedViewName;
            return this;
        }

        public Builder setPlan(String plan) {
            this.plan = plan;
            return this;
        }

        public Builder setSnapshotId(Long snapshotId) {
            this.snapshotId = snapshotId;
            return this;
        }

        public IcebergMaterializedViewForRewriteInfo build() {
            return new IcebergMaterializedViewForRewriteInfo(namespaceName, materializedViewName, plan, snapshotId);
        }

    }

}
