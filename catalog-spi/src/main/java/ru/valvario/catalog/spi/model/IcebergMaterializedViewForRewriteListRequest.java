/*
 * Wraps a single set of table names, read and written by Jackson under the key table-names, for a
 * request that lists materialized views. An instance comes from the annotated constructor or from
 * the Builder, which passes its one field through unchanged.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Objects;
import java.util.Set;

@JsonTypeName("IcebergMaterializedViewForRewriteListRequest")
public class IcebergMaterializedViewForRewriteListRequest {

    private final Set<String> tableNames;

    /**
     * If table-names is absent, the set is null. An empty set and a null set are different values
     * for equals.
     */
    @JsonCreator
    public IcebergMaterializedViewForRewriteListRequest(
            @JsonProperty("table-names") Set<String> tableNames) {
        this.tableNames = tableNames;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @JsonProperty("table-names")
    public Set<String> getTableNames() {
        return tableNames;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        IcebergMaterializedViewForRewriteListRequest icebergMaterializedViewForRewriteListRequest = (IcebergMaterializedViewForRewriteListRequest) o;
        // Set equality is by content, so {a, b} equals {b, a}.
        return Objects.equals(tableNames, icebergMaterializedViewForRewriteListRequest.tableNames);
    }

    @Override
    public int hashCode() {
        // With one argument, Objects.hash gives 31 plus the set's hash. For example, a null set
        // hashes to 31 + 0 = 31.
        return Objects.hash(tableNames);
    }

    @Override
    public String toString() {
        return "IcebergMaterializedViewForRewriteListRequest{" +
            "tableNames='" + tableNames + '\'' +
            '}';
    }

    /**
     * Without a call to setTableNames, build produces an object whose tableNames is null.
     */
    public static class Builder {

        private Set<String> tableNames;

        private Builder() {
        }

        public Builder setTableNames(Set<String> tableNames) {
            this.tableNames = tableNames;
            return this;
        }

        public IcebergMaterializedViewForRewriteListRequest build() {
            return new IcebergMaterializedViewForRewriteListRequest(tableNames);
        }

    }

}
