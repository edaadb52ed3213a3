/*
 * Carries a metastore flag and eleven optional names describing a permission object, as an
 * immutable value that Jackson reads and writes as JSON with hyphenated keys. The annotated
 * constructor serves both Jackson, when parsing, and Builder.build, so both paths end in the same
 * twelve final fields. Each getter carries the same JSON name as its constructor parameter, which
 * keeps a write-then-read round trip symmetric. equals, hashCode and toString all walk the twelve
 * fields in the same order.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Objects;

/**
 * Данные объекта разрешений
 */
@JsonTypeName("Securable")
public class Securable {
    /**
     * Boxed so it can be null. A JSON document without "metastore" leaves it null rather than
     * false, and equals treats null, true and false as three different values.
     */
    private final Boolean metastore;
    /**
     * Each name field is independent and nullable. Nothing in this class checks how many of them
     * are set or whether they are consistent with each other.
     */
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
    private final String securityProviderName;

    /**
     * Jackson calls this constructor and matches each parameter by its JSON key, so a key absent
     * from the input arrives as null. Arguments are stored as given, with no trimming or
     * validation, so an empty string stays distinct from null.
     */
    @JsonCreator
    public Securable(@JsonProperty("metastore") Boolean metastore,
                     @JsonProperty("principal-name") String principalName,
                     @JsonProperty("file-system-name") String fileSystemName,
                     @JsonProperty("catalog-name") String catalogName,
                     @JsonProperty("namespace-name") String namespaceName,
                     @JsonProperty("table-name") String tableName,
                     @JsonProperty("view-name") String viewName,
                     @JsonProperty("materialized-view-name") String materializedViewName,
                     @JsonProperty("object-group-name") String objectGroupName,
                     @JsonProperty("compute-engine-name") String computeEngineName,
                     @JsonProperty("job-name") String jobName,
                     @JsonProperty("security-provider-name") String securityProviderName) {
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
        this.securityProviderName = securityProviderName;
    }

    /**
     * Builder's constructor is private, so this is the only way to obtain one from outside the
     * class.
     */
    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Each getter repeats its constructor parameter's JSON name. Renaming one side without the
     * other would produce output that the constructor no longer maps back to the same field.
     */
    @JsonProperty("metastore")
    public Boolean getMetastore() {
        return this.metastore;
    }

    @JsonProperty("principal-name")
    public String getPrincipalName() {
        return this.principalName;
    }

    @JsonProperty("file-system-name")
    public String getFileSystemName() {
        return this.fileSystemName;
    }

    @JsonProperty("catalog-name")
    public String getCatalogName() {
        return this.catalogName;
    }

    @JsonProperty("namespace-name")
    public String getNamespaceName() {
        return this.namespaceName;
    }

    @JsonProperty("table-name")
    public String getTableName() {
        return this.tableName;
    }

    @JsonProperty("view-name")
    public String getViewName() {
        return this.viewName;
    }

    @JsonProperty("materialized-view-name")
    public String getMaterializedViewName() {
        return this.materializedViewName;
    }

    @JsonProperty("object-group-name")
    public String getObjectGroupName() {
        return this.objectGroupName;
    }

    @JsonProperty("compute-engine-name")
    public String getComputeEngineName() {
        return this.computeEngineName;
    }

    @JsonProperty("job-name")
    public String getJobName() {
        return this.jobName;
    }

    @JsonProperty("security-provider-name")
    public String getSecurityProviderName() {
        return this.securityProviderName;
    }

    /**
     * Checks the class with getClass rather than instanceof, so a subclass instance never equals a
     * plain Securable even with identical fields. Every field is then compared null-safely with
     * Objects.equals.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Securable securable = (Securable) o;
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
               Objects.equals(this.jobName, securable.jobName) &&
               Objects.equals(this.securityProviderName, securable.securityProviderName);
    }

    /**
     * Hashes exactly the fields that equals compares, so equal instances get equal hashes.
     * Argument order feeds into the value, so moving a field in this list changes the hashes
     * produced.
     */
    @Override
    public int hashCode() {
        return Objects.hash(metastore,
                            principalName,
                            fileSystemName,
                            catalogName,
                            namespaceName,
                            tableName,
                            viewName,
                            materializedViewName,
                            objectGroupName,
                            computeEngineName,
                            jobName,
                            securityProviderName);
    }

    /**
     * Wraps every value in single quotes, including the Boolean, and prints unset fields as null.
     * For example, metastore true with no names gives Securable{metastore='true',
     * principalName='null', ...}.
     */
    @Override
    public String toString() {
        return "Securable{" +
               "metastore='" + this.metastore + '\'' +
               ", principalName='" + this.principalName + '\'' +
               ", fileSystemName='" + this.fileSystemName + '\'' +
               ", catalogName='" + this.catalogName + '\'' +
               ", namespaceName='" + this.namespaceName + '\'' +
               ", tableName='" + this.tableName + '\'' +
               ", viewName='" + this.viewName + '\'' +
               ", materializedViewName='" + this.materializedViewName + '\'' +
               ", objectGroupName='" + this.objectGroupName + '\'' +
               ", computeEngineName='" + this.computeEngineName + '\'' +
               ", jobName='" + this.jobName + '\'' +
               ", securityProviderName='" + this.securityProviderName + '\'' +
               '}';
    }

    /**
     * Mutable collector for the same twelve values; fields never set stay null. build may be
     * called repeatedly, and each call yields a new Securable from the values held at that moment,
     * so later setter calls do not change instances already built.
     */
    public static class Builder {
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
        private String securityProviderName;

        private Builder() {
        }

        /**
         * Each setter overwrites the previous value, null included, and returns this so calls
         * chain, e.g. newBuilder().setCatalogName("c").setTableName("t").build().
         */
        public Builder setMetastore(Boolean metastore) {
            this.metastore = metastore;
            return this;
        }

        public Builder setPrincipalName(String principalName) {
            this.principalName = principalName;
            return this;
        }

        public Builder setFileSystemName(String fileSystemName) {
            this.fileSystemName = fileSystemName;
            return this;
        }

        public Builder setCatalogName(String catalogName) {
            this.catalogName = catalogName;
            return this;
        }

        public Builder setNamespaceName(String namespaceName) {
            this.namespaceName = namespaceName;
            return this;
        }

        public Builder setTableName(String tableName) {
            this.tableName = tableName;
            return this;
        }

        public Builder setViewName(String viewName) {
            this.viewName = viewName;
            return this;
        }

        public Builder setMaterializedViewName(String materializedViewName) {
            this.materializedViewName = materializedViewName;
            return this;
        }

        public Builder setObjectGroupName(String objectGroupName) {
            this.objectGroupName = objectGroupName;
            return this;
        }

        public Builder setComputeEngineName(String computeEngineName) {
            this.computeEngineName = computeEngineName;
            return this;
        }

        public Builder setJobName(String jobName) {
            this.jobName = jobName;
            return this;
        }

        public Builder setSecurityProviderName(String securityProviderName) {
            this.securityProviderName = securityProviderName;
            return this;
        }

        /**
         * Passes values in the constructor's positional order. Eleven of them are Strings, so the
         * compiler cannot catch a swapped pair. Adding or reordering a field needs the same change
         * here, in the constructor, equals, hashCode and toString.
         */
        public Securable build() {
            return new Securable(metastore,
                                 principalName,
                                 fileSystemName,
                                 catalogName,
                                 namespaceName,
                                 tableName,
                                 viewName,
                                 materializedViewName,
                                 objectGroupName,
                                 computeEngineName,
                                 jobName,
                                 securityProviderName);
        }
    }
}
