/*
 * Holds the optional names that point at one securable object and moves them between Java code and
 * JSON. Jackson builds instances through the annotated constructor. Java callers use newBuilder,
 * call any setters in any order, and then build, which passes the builder's values into that same
 * constructor. The annotated getters write each field back under the key its constructor parameter
 * reads. Once built, an instance cannot change, and equals, hashCode and toString each read all
 * fourteen fields.
 */
package ru.valvario.catalog.spi.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Objects;

/**
 * Immutable set of optional names that locate one securable object. Every field may be null, and
 * nothing here checks that any field, or only one, is set.
 */
@JsonTypeName(value = "Securable")
public class Securable {

    /**
     * Boxed Boolean, so null (key absent in JSON) stays distinct from false.
     */
    private final Boolean metastore;

    /**
     * Null means the JSON key was absent or the builder setter was never called. Nothing in this
     * class checks, trims or normalizes the text, so any string is stored exactly as given.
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

    /**
     * Declared here, between jobName and securityProviderName, although the constructor takes this
     * value as its last argument.
     */
    private final String maintenancePolicyName;

    private final String securityProviderName;

    private final String eventListenerName;

    /**
     * Jackson binds each kebab-case key to the parameter carrying that name, and a key missing
     * from the JSON arrives as null. Parameter order differs from field order:
     * maintenance-policy-name comes last, after security-provider-name and event-listener-name.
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
                     @JsonProperty("security-provider-name") String securityProviderName,
                     @JsonProperty("event-listener-name") String eventListenerName,
                     @JsonProperty("maintenance-policy-name") String maintenancePolicyName)
    {
        // Boolean and String are immutable types, so storing the references is enough to keep each
        // instance unchangeable after this point.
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
        // The assignments follow field order while the parameters follow JSON order. Each line
        // pairs a field with the parameter of the same name, so the difference in position moves
        // no value.
        this.maintenancePolicyName = maintenancePolicyName;
        this.securityProviderName = securityProviderName;
        this.eventListenerName = eventListenerName;
    }

    /**
     * A new builder starts with every field null; only the fields whose setters are called get
     * values.
     */
    public static Builder newBuilder() {
        // The Builder constructor is private, so code outside this class can obtain a Builder only
        // through this method.
        return new Builder();
    }

    /**
     * Getters carry the same JSON names as the creator parameters, so serializing and then
     * deserializing puts each value back into the same field.
     */
    @JsonProperty("metastore")
    public Boolean getMetastore() {
        return metastore;
    }

    /**
     * Naming the key explicitly keeps serialization independent of whatever name Jackson would
     * otherwise derive from the getter, so output keys keep matching the keys the creator reads.
     */
    @JsonProperty("principal-name")
    public String getPrincipalName() {
        return principalName;
    }

    @JsonProperty("file-system-name")
    public String getFileSystemName() {
        return fileSystemName;
    }

    @JsonProperty("catalog-name")
    public String getCatalogName() {
        return catalogName;
    }

    @JsonProperty("namespace-name")
    public String getNamespaceName() {
        return namespaceName;
    }

    @JsonProperty("table-name")
    public String getTableName() {
        return tableName;
    }

    @JsonProperty("view-name")
    public String getViewName() {
        return viewName;
    }

    @JsonProperty("materialized-view-name")
    public String getMaterializedViewName() {
        return materializedViewName;
    }

    @JsonProperty("object-group-name")
    public String getObjectGroupName() {
        return objectGroupName;
    }

    @JsonProperty("compute-engine-name")
    public String getComputeEngineName() {
        return computeEngineName;
    }

    @JsonProperty("job-name")
    public String getJobName() {
        return jobName;
    }

    /**
     * The position among the getters has no effect on binding. Jackson matches this key to the
     * creator's last parameter by name, not by position.
     */
    @JsonProperty("maintenance-policy-name")
    public String getMaintenancePolicyName() {
        return maintenancePolicyName;
    }

    @JsonProperty("security-provider-name")
    public String getSecurityProviderName() {
        return securityProviderName;
    }

    @JsonProperty("event-listener-name")
    public String getEventListenerName() {
        return eventListenerName;
    }

    /**
     * Compares all fourteen fields with null-safe equality. Because it uses getClass() rather than
     * instanceof, a subclass instance never equals a plain Securable.
     */
    @Override
    public boolean equals(Object o) {
        // An object compared with itself returns true at once, before any of the fourteen
        // comparisons.
        if (this == o)
            return true;
        // A null argument returns false here, before getClass would be called on it. Any runtime
        // class other than this object's exact class also returns false.
        if (o == null || getClass() != o.getClass())
            return false;

        Securable securable = (Securable) o;
        // For example, two instances built with only setCatalogName("a") are equal, because
        // Objects.equals(null, null) is true for the other thirteen fields. Instances whose
        // metastore values are null and Boolean.FALSE are not equal.
        return Objects.equals(metastore, securable.metastore)
                && Objects.equals(principalName, securable.principalName)
                && Objects.equals(fileSystemName, securable.fileSystemName)
                && Objects.equals(catalogName, securable.catalogName)
                && Objects.equals(namespaceName, securable.namespaceName)
                && Objects.equals(tableName, securable.tableName)
                && Objects.equals(viewName, securable.viewName)
                && Objects.equals(materializedViewName, securable.materializedViewName)
                && Objects.equals(objectGroupName, securable.objectGroupName)
                && Objects.equals(computeEngineName, securable.computeEngineName)
                && Objects.equals(jobName, securable.jobName)
                && Objects.equals(securityProviderName, securable.securityProviderName)
                && Objects.equals(eventListenerName, securable.eventListenerName)
                && Objects.equals(maintenancePolicyName, securable.maintenancePolicyName);
    }

    /**
     * Must cover the same fields as equals so that equal objects share a hash. Null fields are
     * allowed and each hashes as 0 inside Objects.hash.
     */
    @Override
    public int hashCode() {
        // Objects.hash combines its arguments in order through Arrays.hashCode. Reordering the
        // arguments changes the hash values, but equal objects still get equal hashes as long as
        // every field equals compares appears here.
        return Objects.hash(
                metastore,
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
                securityProviderName,
                eventListenerName,
                maintenancePolicyName);
    }

    /**
     * Output only, meant for logs and debugging. No method here parses this text back.
     */
    @Override
    public String toString() {
        // Every value is wrapped in quotes, metastore and null fields included. A null field
        // therefore prints as 'null', which looks the same as the string "null".
        return "Securable{" +
                "metastore='" + metastore + '\'' +
                ", principalName='" + principalName + '\'' +
                ", fileSystemName='" + fileSystemName + '\'' +
                ", catalogName='" + catalogName + '\'' +
                ", namespaceName='" + namespaceName + '\'' +
                ", tableName='" + tableName + '\'' +
                ", viewName='" + viewName + '\'' +
                ", materializedViewName='" + materializedViewName + '\'' +
                ", objectGroupName='" + objectGroupName + '\'' +
                ", computeEngineName='" + computeEngineName + '\'' +
                ", jobName='" + jobName + '\'' +
                ", securityProviderName='" + securityProviderName + '\'' +
                ", eventListenerName='" + eventListenerName + '\'' +
                ", maintenancePolicyName='" + maintenancePolicyName + '\'' +
                '}';
    }

    /**
     * Mutable and not synchronized. build() may be called repeatedly, and each call creates a new
     * Securable from the current values.
     */
    public static class Builder {
        /**
         * Builder fields mirror the Securable fields one to one. Adding a field to Securable needs
         * a builder field, a setter and a matching argument in build as well, or the builder can
         * never set it.
         */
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

        private String maintenancePolicyName;

        private String securityProviderName;

        private String eventListenerName;

        /**
         * Private, so newBuilder is the only entry point from outside and every builder starts
         * with all fields null.
         */
        private Builder() {
        }

        /**
         * Each setter overwrites any earlier value, so the last call wins. Passing null returns
         * the field to the absent state. Returning this lets calls be chained before build.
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

        /**
         * The order of setter calls has no effect on the result, because build alone decides where
         * each value goes in the constructor call.
         */
        public Builder setMaintenancePolicyName(String maintenancePolicyName) {
            this.maintenancePolicyName = maintenancePolicyName;
            return this;
        }

        public Builder setSecurityProviderName(String securityProviderName) {
            this.securityProviderName = securityProviderName;
            return this;
        }

        public Builder setEventListenerName(String eventListenerName) {
            this.eventListenerName = eventListenerName;
            return this;
        }

        /**
         * Arguments must follow the constructor's parameter order, not the field order. Nearly all
         * are Strings, so a swap still compiles and silently moves a name into the wrong field.
         * Here securityProviderName and eventListenerName come before maintenancePolicyName.
         */
        public Securable build() {
            // For example, newBuilder().setCatalogName("c").setTableName("t").build() gives an
            // instance whose getCatalogName returns "c" and getTableName returns "t", while the
            // other twelve getters return null. Calling build again on the same builder gives a
            // separate but equal instance.
            return new Securable(
                    metastore,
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
                    securityProviderName,
                    eventListenerName,
                    maintenancePolicyName);
        }
    }
}
