/*
 * Declares in-process versions of the Iceberg REST catalog operations, grouped into config,
 * namespace, table, view and object calls. Each method takes the catalog name first, then the path
 * parts and request body of one REST call, and returns the matching Iceberg REST response type.
 * Table and view create, update, drop and load calls also take IcebergOptions, and list calls take
 * a ResultPage for paging. Void methods return no data, so their outcome shows only by returning
 * normally or throwing.
 */
package ru.valvario.catalog.iceberg;

import java.util.Optional;

import org.apache.iceberg.catalog.Namespace;
import org.apache.iceberg.rest.requests.CreateNamespaceRequest;
import org.apache.iceberg.rest.requests.CreateTableRequest;
import org.apache.iceberg.rest.requests.CreateViewRequest;
import org.apache.iceberg.rest.requests.RegisterTableRequest;
import org.apache.iceberg.rest.requests.RenameTableRequest;
import org.apache.iceberg.rest.requests.UpdateNamespacePropertiesRequest;
import org.apache.iceberg.rest.requests.UpdateTableRequest;
import org.apache.iceberg.rest.responses.ConfigResponse;
import org.apache.iceberg.rest.responses.CreateNamespaceResponse;
import org.apache.iceberg.rest.responses.GetNamespaceResponse;
import org.apache.iceberg.rest.responses.ListNamespacesResponse;
import org.apache.iceberg.rest.responses.ListTablesResponse;
import org.apache.iceberg.rest.responses.LoadTableResponse;
import org.apache.iceberg.rest.responses.LoadViewResponse;
import org.apache.iceberg.rest.responses.UpdateNamespacePropertiesResponse;

import ru.valvario.catalog.iceberg.rest.IcebergOptions;
import ru.valvario.catalog.spi.client.ResultPage;

public interface InternalIcebergCatalogClient {
    //
    // Catalog service
    //

    ConfigResponse restIcebergGetConfig(
            String catalog);

    //
    // Namespace service
    //

    CreateNamespaceResponse restIcebergCreateNamespace(
            String catalog,
            CreateNamespaceRequest request);

    /**
     * Targets an existing namespace given separately from the request body, which carries the
     * property changes.
     */
    UpdateNamespacePropertiesResponse restIcebergUpdateNamespaceProperties(
            String catalog,
            Namespace namespace,
            UpdateNamespacePropertiesRequest request);

    /**
     * Returns nothing; a failed drop can only surface as an exception.
     */
    void restIcebergDropNamespace(
            String catalog,
            Namespace namespace);

    /**
     * An existence check with no return value, so a missing namespace must be reported by throwing
     * rather than by a boolean.
     */
    void restIcebergNamespaceExists(
            String catalog,
            Namespace namespace);

    /**
     * Loads one namespace's metadata by its full Namespace path.
     */
    GetNamespaceResponse restIcebergLoadNamespaceMetadata(
            String catalog,
            Namespace namespace);

    /**
     * An empty parent lists from the catalog root; a present parent lists only beneath that
     * namespace, one page at a time.
     */
    ListNamespacesResponse restIcebergListNamespaces(
            String catalog,
            Optional<Namespace> parent,
            ResultPage page);

    //
    // Table service
    //

    LoadTableResponse restIcebergCreateTable(
            String catalog,
            Namespace namespace,
            CreateTableRequest request,
            String accessDelegationMode, IcebergOptions options);

    /**
     * Adds an existing table to the namespace from the request; unlike create, it takes no access
     * delegation mode.
     */
    LoadTableResponse restIcebergRegisterTable(
            String catalog,
            Namespace namespace,
            RegisterTableRequest request,
            IcebergOptions options);

    /**
     * The table is named by the namespace plus the object name, with the changes carried in the
     * request.
     */
    LoadTableResponse restIcebergUpdateTable(
            String catalog,
            Namespace namespace,
            String object,
            UpdateTableRequest request,
            IcebergOptions options);

    /**
     * Both the source and destination identifiers travel in the request, so no namespace parameter
     * is needed.
     */
    void restIcebergRenameTable(
            String catalog,
            RenameTableRequest request);

    /**
     * The purge flag is passed through as the caller asked; the method itself returns nothing.
     */
    void restIcebergDropTable(
            String catalog,
            Namespace namespace,
            String table,
            boolean purgeRequested,
            IcebergOptions options);

    /**
     * The snapshots and access delegation mode strings are passed as received and may shape what
     * the response contains.
     */
    LoadTableResponse restIcebergLoadTable(
            String catalog,
            Namespace namespace,
            String object,
            String snapshots,
            String accessDelegationMode,
            IcebergOptions options);

    /**
     * Like the namespace check, reports its result only by returning or throwing.
     */
    void restIcebergTableExists(
            String catalog,
            Namespace namespace,
            String object);

    /**
     * Lists tables inside one namespace, paged by the given ResultPage.
     */
    ListTablesResponse restIcebergListTables(
            String catalog,
            Namespace namespace,
            ResultPage page);

    //
    // View service
    //

    LoadViewResponse restIcebergCreateView(
            String catalog,
            Namespace namespace,
            CreateViewRequest request,
            IcebergOptions options);

    /**
     * A view replace takes an UpdateTableRequest, the same request type used for table updates.
     */
    LoadViewResponse restIcebergReplaceView(
            String catalog,
            Namespace namespace,
            String view,
            UpdateTableRequest request,
            IcebergOptions options);

    /**
     * Uses the table rename request type for views as well.
     */
    void restIcebergRenameView(
            String catalog,
            RenameTableRequest request);

    /**
     * Unlike dropping a table, there is no purge flag here.
     */
    void restIcebergDropView(
            String catalog,
            Namespace namespace,
            String view,
            IcebergOptions options);

    /**
     * Loads a view by namespace and name, with options but no snapshot or delegation arguments.
     */
    LoadViewResponse restIcebergLoadView(
            String catalog,
            Namespace namespace,
            String view,
            IcebergOptions options);

    /**
     * Returns nothing, so a missing view shows only as a thrown exception.
     */
    void restIcebergViewExists(
            String catalog,
            Namespace namespace,
            String view);

    /**
     * Returns a ListTablesResponse for views too, the same type the table listing uses.
     */
    ListTablesResponse restIcebergListViews(
            String catalog,
            Namespace namespace,
            ResultPage page);

    //
    // Object service
    //

    LoadObjectResponse restIcebergLoadObject(
            String catalog,
            Namespace namespace,
            String object,
            String snapshots,
            String accessDelegationMode,
            IcebergOptions options);
}
