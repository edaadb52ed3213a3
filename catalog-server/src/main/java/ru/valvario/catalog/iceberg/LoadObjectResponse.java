/*
 * Carries the result of loading a catalog object by identifier, where the object may be a table, a
 * view or absent. Table and view metadata each travel with their metadata location as separate
 * optionals. Callers check exists() and then convert to the standard Iceberg REST table or view
 * response.
 */
package ru.valvario.catalog.iceberg;

import java.util.Optional;

import org.apache.iceberg.TableMetadata;
import org.apache.iceberg.catalog.TableIdentifier;
import org.apache.iceberg.rest.RESTResponse;
import org.apache.iceberg.rest.responses.ImmutableLoadViewResponse;
import org.apache.iceberg.rest.responses.LoadTableResponse;
import org.apache.iceberg.rest.responses.LoadViewResponse;
import org.apache.iceberg.view.ViewMetadata;

public class LoadObjectResponse implements RESTResponse {
    private final TableIdentifier identifier;
    private final Optional<TableMetadata> tableMetadata;
    private final Optional<String> tableMetadataLocation;
    private final Optional<ViewMetadata> viewMetadata;
    private final Optional<String> viewMetadataLocation;

    /**
     * No argument is checked here; every optional must be non-null, and a present metadata is
     * expected to come with a present location.
     */
    public LoadObjectResponse(TableIdentifier identifier,
                              Optional<TableMetadata> tableMetadata,
                              Optional<String> tableMetadataLocation,
                              Optional<ViewMetadata> viewMetadata,
                              Optional<String> viewMetadataLocation) {
        this.identifier = identifier;

        this.tableMetadata = tableMetadata;
        this.tableMetadataLocation = tableMetadataLocation;

        this.viewMetadata = viewMetadata;
        this.viewMetadataLocation = viewMetadataLocation;
    }

    public Optional<LoadTableResponse> asLoadTableResponse() {
        // The table metadata is rebuilt so that it carries the stored location; if the metadata is
        // present but the location is empty, get() throws NoSuchElementException.
        return this.tableMetadata.map(m ->
                LoadTableResponse.builder()
                        .withTableMetadata(
                                TableMetadata.buildFrom(m)
                                        .withMetadataLocation(tableMetadataLocation().get())
                                        .build())
                        .build());
    }

    public Optional<LoadViewResponse> asLoadViewResponse() {
        // The same pairing rule applies for views: a present view metadata with an empty view
        // location makes get() throw.
        return this.viewMetadata.map(m ->
                ImmutableLoadViewResponse.builder().metadata(m).metadataLocation(viewMetadataLocation.get()).build()
        );
    }

    public TableIdentifier identifier() {
        return this.identifier;
    }

    public Optional<TableMetadata> tableMetadata() {
        return this.tableMetadata;
    }

    public Optional<String> tableMetadataLocation() {
        return this.tableMetadataLocation;
    }

    public Optional<ViewMetadata> viewMetadata() {
        return this.viewMetadata;
    }

    public Optional<String> viewMetadataLocation() {
        return this.viewMetadataLocation;
    }

    /**
     * False only when both table and view metadata are empty, which signals a missing object; a
     * location alone does not count.
     */
    public boolean exists() {
        return this.tableMetadata.isPresent() || this.viewMetadata.isPresent();
    }

    /**
     * No checks run here, so the metadata and location pairing is enforced only when the
     * conversion methods call get().
     */
    @Override
    public void validate() {}
}
