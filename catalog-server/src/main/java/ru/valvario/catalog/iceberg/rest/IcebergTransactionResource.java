package ru.valvario.catalog.iceberg.rest;

import com.google.inject.Inject;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.SecurityContext;

import org.apache.iceberg.TableMetadata;
import org.apache.iceberg.UpdateRequirement;
import org.apache.iceberg.catalog.TableIdentifier;
import org.apache.iceberg.rest.requests.CommitTransactionRequest;
import org.apache.iceberg.rest.requests.UpdateTableRequest;

import ru.valvario.catalog.CatalogObjectNameValidation;
import ru.valvario.catalog.api.EmbeddedInternalCatalogClientFactory;
import ru.valvario.catalog.iceberg.InternalIcebergCatalogClient;
import ru.valvario.catalog.server.security.ResourceSecurity;
import ru.valvario.catalog.server.security.ResourceType;
import ru.valvario.catalog.spi.exception.iceberg.IcebergObjectDoesNotExistException;

/**
 * Multi-table commit of the Iceberg REST catalog specification.
 */
@ResourceType(ResourceType.Type.ICEBERG)
@ResourceSecurity(ResourceSecurity.Type.AUTHENTICATED)
@Path("/catalog/iceberg/v1")
public class IcebergTransactionResource
        extends AbstractIcebergResource
{
    @Inject
    public IcebergTransactionResource(EmbeddedInternalCatalogClientFactory clientFactory) {
        super(clientFactory);
    }

    /**
     * Each table change carries its own identifier. First every change's requirements are checked
     * against its table's current metadata (a change that creates its table asserts that it does
     * not exist): one that does not hold fails the whole commit with CommitFailedException, and no
     * table is changed. Then each change is applied through the same call as a single table commit,
     * in request order. Not guaranteed: a commit by another client between the check and the apply
     * can still fail a later change after the earlier ones are committed. Replies 204 with no body.
     */
    @POST
    @Path("/{prefix}/transactions/commit")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response commitTransaction(
            @PathParam("prefix") String catalogName,
            CommitTransactionRequest request,
            @Context SecurityContext securityContext,
            @Context HttpHeaders headers)
    {
        catalogName = CatalogObjectNameValidation.VALIDATION_CATALOG.decodeString(catalogName);
        InternalIcebergCatalogClient client = createClient(securityContext);
        IcebergOptions options = IcebergOptions.createIcebergOptions(headers);
        for (UpdateTableRequest tableChange : request.tableChanges()) {
            TableMetadata base = currentMetadata(client, catalogName, tableChange, options);
            tableChange.requirements().forEach(requirement -> requirement.validate(base));
        }
        for (UpdateTableRequest tableChange : request.tableChanges()) {
            TableIdentifier identifier = tableChange.identifier();
            client.restIcebergUpdateTable(catalogName, identifier.namespace(), identifier.name(), tableChange, options);
        }
        return Response.noContent().build();
    }

    private static TableMetadata currentMetadata(InternalIcebergCatalogClient client, String catalogName, UpdateTableRequest tableChange, IcebergOptions options)
    {
        TableIdentifier identifier = tableChange.identifier();
        try {
            return client.restIcebergLoadTable(catalogName, identifier.namespace(), identifier.name(), null, null, options).tableMetadata();
        }
        catch (IcebergObjectDoesNotExistException e) {
            if (tableChange.requirements().stream().anyMatch(UpdateRequirement.AssertTableDoesNotExist.class::isInstance)) {
                return null;
            }
            throw e;
        }
    }
}
