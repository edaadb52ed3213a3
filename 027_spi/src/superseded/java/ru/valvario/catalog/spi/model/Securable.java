/*
 * Holds the identity of one catalog object as ten optional name slots plus a three-state metastore
 * flag, and maps it to and from JSON under kebab-case keys. Jackson builds instances through the
 * annotated constructor and writes them back through the annotated getters, so each key must be
 * spelled the same in both places or a round trip loses that value. Code can also create instances
 * through the nested builder. Nothing checks which slots are filled or whether they fit together,
 * so any mix is accepted, including all null. Once built, an instance does not change, and equals,
 * hashCode and toString all cover the same eleven fields.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Objects;

/**
 * Дескриптор защищаемой сущности каталога.
 */
@JsonTypeName("Securable")
public class Securable
{
    /**
     * Boxed rather than primitive, so the flag has three states: true, false, and null when the
     * JSON key is absent or the builder setter is never called.
     */
    private final Boolean metastore;
    private final String principalName;
    private final String fileSystemName;
    private final String catalogName;
    private final String namespaceName;
    private final String tableName;
    private final String viewName;
    private final String materializedViewName;
    private final String objectGroupName;
    private final String computeEngineName;
    private final String jobName;

    @JsonCreator
    public Securable(
            @JsonProperty("metastore")
            Boolean metastore,
            @JsonProperty("principal-name")
            String principalName,
            @JsonProperty("file-system-name")
            String fileSystemName,
            @JsonProperty("catalog-name")
            String catalogName,
            @JsonProperty("namespace-name")
            String namespaceName,
            @JsonProperty("table-name")
            String tableName,
            @JsonProperty("view-name")
            String viewName,
            @JsonProperty("materialized-view-name")
            String materializedViewName,
            @JsonProperty("object-group-name")
            String objectGroupName,
            @JsonProperty("compute-engine-name")
            String computeEngineName,
            @JsonProperty("job-name")
            String jobName)
    {
        this.metastore = metastore;
        this.principalName = principalName;
        this.fileSystemName = fileSystemName;
        this.catalogName = catalogName;
        this.namespaceName = namespaceName;
        this.tableName = tableName;
        this.viewName = viewName;
        this.materializedViewName = materializedViewName;
        this.objectGroupName = objectGroupName;
        this.computeEngineName = computeEngineName;
        this.jobName = jobName;
    }

    /**
     * The only way to get a Builder, since its constructor is private; every slot starts out null.
     */
    public static Builder newBuilder()
    {
        return new Builder();
    }

    /**
     * Each getter repeats its constructor key, so serialization writes names such as table-name,
     * which deserialization then reads back, rather than tableName.
     */
    @JsonProperty("metastore")
        public Boolean getMetastore()
    {
        return this.metastore;
    }

    @JsonProperty("principal-name")
        public String getPrincipalName()
    {
        return this.principalName;
    }

    @JsonProperty("file-system-name")
        public String getFileSystemName()
    {
        return this.fileSystemName;
    }

    @JsonProperty("catalog-name")
        public String getCatalogName()
    {
        return this.catalogName;
    }

    @JsonProperty("namespace-name")
        public String getNamespaceName()
    {
        return this.namespaceName;
    }

    @JsonProperty("table-name")
        public String getTableName()
    {
        return this.tableName;
    }

    @JsonProperty("view-name")
        public String getViewName()
    {
        return this.viewName;
    }

    @JsonProperty("materialized-view-name")
        public String getMaterializedViewName()
    {
        return this.materializedViewName;
    }

    @JsonProperty("object-group-name")
        public String getObjectGroupName()
    {
        return this.objectGroupName;
    }

    @JsonProperty("compute-engine-name")
        public String getComputeEngineName()
    {
        return this.computeEngineName;
    }

    @JsonProperty("job-name")
        public String getJobName()
    {
        return this.jobName;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) {
            return true;
        }
        // Comparing getClass instead of using instanceof means an instance of any subclass never
        // equals a plain Securable, even when every field matches.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Securable securable = (Securable) o;
        // All eleven fields must agree; Objects.equals counts null on both sides as a match, so
        // two descriptors that leave the same slots unset still compare equal.
        return Objects.equals(this.metastore, securable.metastore) &&
                Objects.equals(this.principalName, securable.principalName) &&
                Objects.equals(this.fileSystemName, securable.fileSystemName) &&
                Objects.equals(this.catalogName, securable.catalogName) &&
                Objects.equals(this.namespaceName, securable.namespaceName) &&
                Objects.equals(this.tableName, securable.tableName) &&
                Objects.equals(this.viewName, securable.viewName) &&
                Objects.equals(this.materializedViewName, securable.materializedViewName) &&
                Objects.equals(this.objectGroupName, securable.objectGroupName) &&
                Objects.equals(this.computeEngineName, securable.computeEngineName) &&
                Objects.equals(this.jobName, securable.jobName);
    }

    @Override
    public int hashCode()
    {
        // Hashes the same eleven fields that equals compares, so equal instances always get equal
        // hashes; a null field adds 0 to the running 31-based sum.
        return Objects.hash(metastore, principalName, fileSystemName, catalogName, namespaceName, tableName, viewName, materializedViewName, objectGroupName, computeEngineName, jobName);
    }

    @Override
    public String toString()
    {
        // Every value is quoted, the Boolean included, so a true flag prints as metastore='true'
        // and an unset slot prints as 'null'; labels use the field names, not the JSON keys.
        StringBuilder sb = new StringBuilder();
        sb.append("Securable").append('{');
        sb.append("metastore='").append(metastore);
        sb.append('\'');
        sb.append(", principalName='").append(principalName);
        sb.append('\'');
        sb.append(", fileSystemName='").append(fileSystemName);
        sb.append('\'');
        sb.append(", catalogName='").append(catalogName);
        sb.append('\'');
        sb.append(", namespaceName='").append(namespaceName);
        sb.append('\'');
        sb.append(", tableName='").append(tableName);
        sb.append('\'');
        sb.append(", viewName='").append(viewName);
        sb.append('\'');
        sb.append(", materializedViewName='").append(materializedViewName);
        sb.append('\'');
        sb.append(", objectGroupName='").append(objectGroupName);
        sb.append('\'');
        sb.append(", computeEngineName='").append(computeEngineName);
        sb.append('\'');
        sb.append(", jobName='").append(jobName);
        sb.append('\'');
        sb.append('}');
        return sb.toString();
    }

    /**
     * A mutable accumulator with one setter per field. Each setter returns this so calls can be
     * chained, and a second call for the same field overwrites the first.
     */
    public static class Builder
    {
        private Boolean metastore;
        private String principalName;
        private String fileSystemName;
        private String catalogName;
        private String namespaceName;
        private String tableName;
        private String viewName;
        private String materializedViewName;
        private String objectGroupName;
        private String computeEngineName;
        private String jobName;

        private Builder()
        {
        }

        public Builder setMetastore(Boolean metastore)
        {
            this.metastore = metastore;
            return this;
        }

        public Builder setPrincipalName(String principalName)
        {
            this.principalName = principalName;
            return this;
        }

        public Builder setFileSystemName(String fileSystemName)
        {
            this.fileSystemName = fileSystemName;
            return this;
        }

        public Builder setCatalogName(String catalogName)
        {
            this.catalogName = catalogName;
            return this;
        }

        public Builder setNamespaceName(String namespaceName)
        {
            this.namespaceName = namespaceName;
            return this;
        }

        public Builder setTableName(String tableName)
        {
            this.tableName = tableName;
            return this;
        }

        public Builder setViewName(String viewName)
        {
            this.viewName = viewName;
            return this;
        }

        public Builder setMaterializedViewName(String materializedViewName)
        {
            this.materializedViewName = materializedViewName;
            return this;
        }

        public Builder setObjectGroupName(String objectGroupName)
        {
            this.objectGroupName = objectGroupName;
            return this;
        }

        public Builder setComputeEngineName(String computeEngineName)
        {
            this.computeEngineName = computeEngineName;
            return this;
        }

        public Builder setJobName(String jobName)
        {
            this.jobName = jobName;
            return this;
        }

        /**
         * Each call creates a new Securable from the current values, so one builder can produce
         * several instances, and later setter calls leave earlier ones untouched. Arguments are
         * passed by position, so swapping two String slots would still compile but would put names
         * in the wrong fields.
         */
        public Securable build()
        {
            return new Securable(metastore, principalName, fileSystemName, catalogName, namespaceName, tableName, viewName, materializedViewName, objectGroupName, computeEngineName, jobName);
        }
    }
}
