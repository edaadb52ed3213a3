/*
 * Exposes the catalog server's version-1 HTTP interface under /v1 as a JAX-RS resource in which
 * every endpoint method is a thin adapter. Each handler takes the path, query and JSON body values
 * that JAX-RS binds, turns the injected per-request SecurityContext into an authentication context
 * through getAuthenticationContext, and passes that context first, then the bound values in
 * declaration order, to the V1ApiImpl method of the same name. The delegate's Response is returned
 * unchanged. The only state held is that delegate, which Guice injects once at construction.
 * Routing depends on HTTP method plus path, so one item path often serves GET to read, POST to
 * update and DELETE to remove.
 */
package ru.valvario.catalog.server.rest;

import com.google.inject.Inject;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.SecurityContext;

import java.util.UUID;

import ru.valvario.catalog.server.security.ResourceSecurity;
import ru.valvario.catalog.server.security.ResourceType;
import ru.valvario.catalog.spi.model.AccessTokenCreateRequest;
import ru.valvario.catalog.spi.model.CheckAccessRequest;
import ru.valvario.catalog.spi.model.ComputeEngineCreateRequest;
import ru.valvario.catalog.spi.model.ComputeEngineUpdateRequest;
import ru.valvario.catalog.spi.model.EventListenerCreateRequest;
import ru.valvario.catalog.spi.model.EventListenerUpdateRequest;
import ru.valvario.catalog.spi.model.FileSystemCreateRequest;
import ru.valvario.catalog.spi.model.FileSystemUpdateRequest;
import ru.valvario.catalog.spi.model.GrantOwnershipRequest;
import ru.valvario.catalog.spi.model.GrantPrivilegeRequest;
import ru.valvario.catalog.spi.model.GrantRoleRequest;
import ru.valvario.catalog.spi.model.IcebergCatalogCreateRequest;
import ru.valvario.catalog.spi.model.IcebergCatalogUpdateRequest;
import ru.valvario.catalog.spi.model.IcebergCteTableForReuseRequest;
import ru.valvario.catalog.spi.model.IcebergMaterializedViewForRewriteListRequest;
import ru.valvario.catalog.spi.model.MaintenanceJobCreateRequest;
import ru.valvario.catalog.spi.model.MaintenanceJobUpdateRequest;
import ru.valvario.catalog.spi.model.MaintenanceOperationStartRequest;
import ru.valvario.catalog.spi.model.MaintenancePolicyCreateRequest;
import ru.valvario.catalog.spi.model.MaintenancePolicyRuleAddRequest;
import ru.valvario.catalog.spi.model.MaintenancePolicyRuleUpdateRequest;
import ru.valvario.catalog.spi.model.MaintenancePolicyUpdateRequest;
import ru.valvario.catalog.spi.model.MaintenanceTriggerConditionValidationRequest;
import ru.valvario.catalog.spi.model.MaintenanceTriggerTestRequest;
import ru.valvario.catalog.spi.model.ObjectGroupCreateRequest;
import ru.valvario.catalog.spi.model.ObjectGroupItemAddRequest;
import ru.valvario.catalog.spi.model.ObjectGroupUpdateRequest;
import ru.valvario.catalog.spi.model.PluginCategory;
import ru.valvario.catalog.spi.model.PrincipalCreateRequest;
import ru.valvario.catalog.spi.model.PrincipalUpdateRequest;
import ru.valvario.catalog.spi.model.RevokePrivilegeRequest;
import ru.valvario.catalog.spi.model.RevokeRoleRequest;
import ru.valvario.catalog.spi.model.SecurablePrivilegeGrantsRequest;
import ru.valvario.catalog.spi.model.SecurityProviderCreateRequest;
import ru.valvario.catalog.spi.model.SecurityProviderUpdateRequest;

import static ru.valvario.catalog.CatalogUtils.getAuthenticationContext;

@ResourceType(ResourceType.Type.CATALOG)
@ResourceSecurity(ResourceSecurity.Type.AUTHENTICATED)
@Path("/v1")
public class V1Api
{
    /**
     * Sole collaborator and sole field: every endpoint forwards to it, and it is final, so the
     * resource never switches delegates after construction.
     */
    private final V1ApiImpl apiImpl;

    /**
     * Guice builds the resource and supplies the delegate; the constructor only stores the
     * reference and does no other setup, so a test can construct V1Api directly around any
     * V1ApiImpl and call the handlers without a running server.
     */
    @Inject
    public V1Api(
            V1ApiImpl apiImpl)
    {
        this.apiImpl = apiImpl;
    }

    @POST
    @Path("/object-groups/{object-group}/items")
    @Consumes({"application/json"})
    @Produces({"application/json"})
    public Response addObjectGroupItem(
            @PathParam("object-group") String objectGroupName,
            ObjectGroupItemAddRequest objectGroupItemAddRequest,
            @Context SecurityContext securityContext)
    {
        // The argument order the delegate expects is always authentication context, then path
        // values, then the body. getAuthenticationContext runs on each call, so each request is
        // handled under its own SecurityContext and nothing from one caller carries over to the
        // next.
        return apiImpl.addObjectGroupItem(
                getAuthenticationContext(securityContext),
                objectGroupName,
                objectGroupItemAddRequest);
    }

    /**
     * Adds a rule to the policy named in the path, with the rule content as the JSON body.
     * Individual rules are later addressed under .../rules/{policy-rule-id} by UUID in
     * getPolicyRule, updatePolicyRule and deletePolicyRule, while this collection path takes POST
     * here and GET in listPolicyRules.
     */
    @POST
    @Path("/maintenance/policies/{policy-name}/rules")
    @Consumes({"application/json"})
    @Produces({"application/json"})
    public Response addPolicyRule(
            @PathParam("policy-name") String policyName,
            MaintenancePolicyRuleAddRequest maintenancePolicyRuleAddRequest,
            @Context SecurityContext securityContext)
    {
        return apiImpl.addPolicyRule(
                getAuthenticationContext(securityContext),
                policyName,
                maintenancePolicyRuleAddRequest);
    }

    /**
     * Cancellation is expressed as DELETE on the operation resource, whose path also answers GET
     * in getMaintenanceOperation. JAX-RS converts the segment with UUID.fromString, and a segment
     * such as "abc" fails that conversion, so the request ends with 404 and the delegate is never
     * called.
     */
    @DELETE
    @Path("/maintenance/operations/{operation-id}")
    @Produces({"application/json"})
    public Response cancelMaintenanceOperation(
            @PathParam("operation-id") UUID operationId,
            @Context SecurityContext securityContext)
    {
        return apiImpl.cancelMaintenanceOperation(
                getAuthenticationContext(securityContext),
                operationId);
    }

    /**
     * Takes a CheckAccessRequest body on POST /v1/security/check-access. This resource adds no
     * access logic of its own: it only pairs the body with the caller's context, so the whole
     * decision and the shape of the answer come from the delegate.
     */
    @POST
    @Path("/security/check-access")
    @Consumes({"application/json"})
    @Produces({"application/json"})
    public Response checkAccess(
            CheckAccessRequest checkAccessRequest,
            @Context SecurityContext securityContext)
    {
        return apiImpl.checkAccess(
                getAuthenticationContext(securityContext),
                checkAccessRequest);
    }

    /**
     * GET on the compute engine's path plus the literal segment "check"; that extra segment
     * separates it from getComputeEngine on the bare item path. There is no body, so only the name
     * and the caller's context reach the delegate.
     */
    @GET
    @Path("/compute-engines/{compute-engine}/check")
    @Produces({"application/json"})
    public Response checkComputeEngine(
            @PathParam("compute-engine") String computeEngineName,
            @Context SecurityContext securityContext)
    {
        return apiImpl.checkComputeEngine(
                getAuthenticationContext(securityContext),
                computeEngineName);
    }

    /**
     * Same shape as checkComputeEngine, applied to file systems: one String name from the path, no
     * body, GET. The name is passed through as sent, with no trimming or validation at this layer.
     */
    @GET
    @Path("/file-systems/{file-system}/check")
    @Produces({"application/json"})
    public Response checkFileSystem(
            @PathParam("file-system") String fileSystemName,
            @Context SecurityContext securityContext)
    {
        return apiImpl.checkFileSystem(
                getAuthenticationContext(securityContext),
                fileSystemName);
    }

    /**
     * Check endpoint for an Iceberg catalog. The "check" literal must stay distinct from the
     * "namespaces" and "cte-table-for-reuse" child paths under the same catalog segment so that
     * JAX-RS can route each one to its own method.
     */
    @GET
    @Path("/iceberg-catalogs/{iceberg-catalog}/check")
    @Produces({"application/json"})
    public Response checkIcebergCatalog(
            @PathParam("iceberg-catalog") String icebergCatalogName,
            @Context SecurityContext securityContext)
    {
        return apiImpl.checkIcebergCatalog(
                getAuthenticationContext(securityContext),
                icebergCatalogName);
    }

    /**
     * Check endpoint for a security provider; it mirrors the other three check handlers, taking
     * only the provider name from the path.
     */
    @GET
    @Path("/security-providers/{security-provider}/check")
    @Produces({"application/json"})
    public Response checkSecurityProvider(
            @PathParam("security-provider") String securityProviderName,
            @Context SecurityContext securityContext)
    {
        return apiImpl.checkSecurityProvider(
                getAuthenticationContext(securityContext),
                securityProviderName);
    }

    /**
     * Creates an access token from a JSON body alone; no principal appears in the path, so the
     * caller's identity travels only in the authentication context. Tokens are then listed through
     * GET /v1/access-tokens and removed through DELETE /v1/access-tokens/{access-token-id}.
     */
    @POST
    @Path("/access-tokens")
    @Consumes({"application/json"})
    @Produces({"application/json"})
    public Response createAccessToken(
            AccessTokenCreateRequest accessTokenCreateRequest,
            @Context SecurityContext securityContext)
    {
        return apiImpl.createAccessToken(
                getAuthenticationContext(securityContext),
                accessTokenCreateRequest);
    }

    /**
     * Creation POSTs the whole definition to the collection path, while updateComputeEngine POSTs
     * to /compute-engines/{compute-engine}. Both use POST, so JAX-RS tells them apart only by the
     * extra path segment, and adding a literal child path under the collection could collide with
     * the name template.
     */
    @POST
    @Path("/compute-engines")
    @Consumes({"application/json"})
    @Produces({"application/json"})
    public Response createComputeEngine(
            ComputeEngineCreateRequest computeEngineCreateRequest,
            @Context SecurityContext securityContext)
    {
        return apiImpl.createComputeEngine(
                getAuthenticationContext(securityContext),
                computeEngineCreateRequest);
    }

    /**
     * Creates an event listener from the JSON body; the same collection path answers GET in
     * listEventListeners, and the HTTP method selects between the two.
     */
    @POST
    @Path("/event-listeners")
    @Consumes({"application/json"})
    @Produces({"application/json"})
    public Response createEventListener(
            EventListenerCreateRequest eventListenerCreateRequest,
            @Context SecurityContext securityContext)
    {
        return apiImpl.createEventListener(
                getAuthenticationContext(securityContext),
                eventListenerCreateRequest);
    }

    /**
     * Creates a file system definition from the JSON body. The request type is forwarded as JAX-RS
     * deserialised it, with no checks at this layer.
     */
    @POST
    @Path("/file-systems")
    @Consumes({"application/json"})
    @Produces({"application/json"})
    public Response createFileSystem(
            FileSystemCreateRequest fileSystemCreateRequest,
            @Context SecurityContext securityContext)
    {
        return apiImpl.createFileSystem(
                getAuthenticationContext(securityContext),
                fileSystemCreateRequest);
    }

    /**
     * Creates an Iceberg catalog from the JSON body. The catalog's name is later used as the
     * {iceberg-catalog} segment in the get, update, delete, check and namespace paths.
     */
    @POST
    @Path("/iceberg-catalogs")
    @Consumes({"application/json"})
    @Produces({"application/json"})
    public Response createIcebergCatalog(
            IcebergCatalogCreateRequest icebergCatalogCreateRequest,
            @Context SecurityContext securityContext)
    {
        return apiImpl.createIcebergCatalog(
                getAuthenticationContext(securityContext),
                icebergCatalogCreateRequest);
    }

    /**
     * Creates a maintenance job from the JSON body; jobs are then addressed by name on
     * /maintenance/jobs/{job-name} for GET, POST (update) and DELETE.
     */
    @POST
    @Path("/maintenance/jobs")
    @Consumes({"application/json"})
    @Produces({"application/json"})
    public Response createMaintenanceJob(
            MaintenanceJobCreateRequest maintenanceJobCreateRequest,
            @Context SecurityContext securityContext)
    {
        return apiImpl.createMaintenanceJob(
                getAuthenticationContext(securityContext),
                maintenanceJobCreateRequest);
    }

    /**
     * Creates a maintenance policy. Its rules are not part of this call's path: they are added
     * afterwards through addPolicyRule on /maintenance/policies/{policy-name}/rules.
     */
    @POST
    @Path("/maintenance/policies")
    @Consumes({"application/json"})
    @Produces({"application/json"})
    public Response createMaintenancePolicy(
            MaintenancePolicyCreateRequest maintenancePolicyCreateRequest,
            @Context SecurityContext securityContext)
    {
        return apiImpl.createMaintenancePolicy(
                getAuthenticationContext(securityContext),
                maintenancePolicyCreateRequest);
    }

    /**
     * Creates an object group; its items are added separately through addObjectGroupItem, and the
     * objects they cover are read through listObjectGroupObjects and searchObjectGroupObjects.
     */
    @POST
    @Path("/object-groups")
    @Consumes({"application/json"})
    @Produces({"application/json"})
    public Response createObjectGroup(
            ObjectGroupCreateRequest objectGroupCreateRequest,
            @Context SecurityContext securityContext)
    {
        return apiImpl.createObjectGroup(
                getAuthenticationContext(securityContext),
                objectGroupCreateRequest);
    }

    /**
     * Creates a principal from the JSON body. Principals are then addressed by name in
     * getPrincipal, updatePrincipal, deletePrincipal, createTemporaryAccessToken and
     * principalPrivilegeGrants.
     */
    @POST
    @Path("/principals")
    @Consumes({"application/json"})
    @Produces({"application/json"})
    public Response createPrincipal(
            PrincipalCreateRequest principalCreateRequest,
            @Context SecurityContext securityContext)
    {
        return apiImpl.createPrincipal(
                getAuthenticationContext(securityContext),
                principalCreateRequest);
    }

    /**
     * Creates a security provider from the JSON body; the same collection path answers GET in
     * listSecurityProviders.
     */
    @POST
    @Path("/security-providers")
    @Consumes({"application/json"})
    @Produces({"application/json"})
    public Response createSecurityProvider(
            SecurityProviderCreateRequest securityProviderCreateRequest,
            @Context SecurityContext securityContext)
    {
        return apiImpl.createSecurityProvider(
                getAuthenticationContext(securityContext),
                securityProviderCreateRequest);
    }

    @POST
    @Path("/access-tokens-temporary/{principal}")
    @Produces({"application/json"})
    public Response createTemporaryAccessToken(
            @PathParam("principal") String principalName,
            @Context SecurityContext securityContext)
    {
        return apiImpl.createTemporaryAccessToken(
                getAuthenticationContext(securityContext),
                principalName);
    }

    /**
     * Same path without the principal segment, so JAX-RS sends POST /v1/access-tokens-temporary
     * here and POST /v1/access-tokens-temporary/alice to createTemporaryAccessToken. Only the
     * context is forwarded, so the subject of the token is whoever that context describes.
     */
    @POST
    @Path("/access-tokens-temporary")
    @Produces({"application/json"})
    public Response createTemporaryAccessTokenForSelf(
            @Context SecurityContext securityContext)
    {
        return apiImpl.createTemporaryAccessTokenForSelf(
                getAuthenticationContext(securityContext));
    }

    /**
     * The token id is a plain String, unlike the UUID ids of operations, rules and group items, so
     * any segment value reaches the delegate unconverted and JAX-RS does not reject a malformed id
     * with 404 here.
     */
    @DELETE
    @Path("/access-tokens/{access-token-id}")
    @Produces({"application/json"})
    public Response deleteAccessToken(
            @PathParam("access-token-id") String accessTokenId,
            @Context SecurityContext securityContext)
    {
        return apiImpl.deleteAccessToken(
                getAuthenticationContext(securityContext),
                accessTokenId);
    }

    /**
     * DELETE on the item path shared with getComputeEngine (GET) and updateComputeEngine (POST);
     * the name is the only input besides the context.
     */
    @DELETE
    @Path("/compute-engines/{compute-engine}")
    @Produces({"application/json"})
    public Response deleteComputeEngine(
            @PathParam("compute-engine") String computeEngineName,
            @Context SecurityContext securityContext)
    {
        return apiImpl.deleteComputeEngine(
                getAuthenticationContext(securityContext),
                computeEngineName);
    }

    /**
     * Removes the event listener named in the path; the delegate alone decides the response status
     * for an unknown name.
     */
    @DELETE
    @Path("/event-listeners/{event-listener}")
    @Produces({"application/json"})
    public Response deleteEventListener(
            @PathParam("event-listener") String eventListenerName,
            @Context SecurityContext securityContext)
    {
        return apiImpl.deleteEventListener(
                getAuthenticationContext(securityContext),
                eventListenerName);
    }

    /**
     * Removes the file system named in the path, sharing its item path with getFileSystem and
     * updateFileSystem.
     */
    @DELETE
    @Path("/file-systems/{file-system}")
    @Produces({"application/json"})
    public Response deleteFileSystem(
            @PathParam("file-system") String fileSystemName,
            @Context SecurityContext securityContext)
    {
        return apiImpl.deleteFileSystem(
                getAuthenticationContext(securityContext),
                fileSystemName);
    }

    /**
     * Removes the Iceberg catalog named in the path. Deeper paths under the same segment, such as
     * namespaces and objects, belong to other methods and are not reached by this DELETE.
     */
    @DELETE
    @Path("/iceberg-catalogs/{iceberg-catalog}")
    @Produces({"application/json"})
    public Response deleteIcebergCatalog(
            @PathParam("iceberg-catalog") String icebergCatalogName,
            @Context SecurityContext securityContext)
    {
        return apiImpl.deleteIcebergCatalog(
                getAuthenticationContext(securityContext),
                icebergCatalogName);
    }

    /**
     * Removes the maintenance job named in the path; the collection path /maintenance/jobs has no
     * DELETE handler in this class.
     */
    @DELETE
    @Path("/maintenance/jobs/{job-name}")
    @Produces({"application/json"})
    public Response deleteMaintenanceJob(
            @PathParam("job-name") String jobName,
            @Context SecurityContext securityContext)
    {
        return apiImpl.deleteMaintenanceJob(
                getAuthenticationContext(securityContext),
                jobName);
    }

    /**
     * Removes the policy named in the path. Deleting one rule instead uses deletePolicyRule, whose
     * longer path keeps the two DELETE routes apart.
     */
    @DELETE
    @Path("/maintenance/policies/{policy-name}")
    @Produces({"application/json"})
    public Response deleteMaintenancePolicy(
            @PathParam("policy-name") String policyName,
            @Context SecurityContext securityContext)
    {
        return apiImpl.deleteMaintenancePolicy(
                getAuthenticationContext(securityContext),
                policyName);
    }

    /**
     * Removes the object group named in the path, as opposed to deleteObjectGroupItem, which
     * removes a single item by UUID.
     */
    @DELETE
    @Path("/object-groups/{object-group}")
    @Produces({"application/json"})
    public Response deleteObjectGroup(
            @PathParam("object-group") String objectGroupName,
            @Context SecurityContext securityContext)
    {
        return apiImpl.deleteObjectGroup(
                getAuthenticationContext(securityContext),
                objectGroupName);
    }

    /**
     * Two path values reach the delegate in template order, the group name as a String and the
     * item id as a UUID, so the item is addressed within its group. An item id that is not a valid
     * UUID fails conversion and ends in 404 before the delegate runs.
     */
    @DELETE
    @Path("/object-groups/{object-group}/items/{object-group-item-id}")
    @Produces({"application/json"})
    public Response deleteObjectGroupItem(
            @PathParam("object-group") String objectGroupName,
            @PathParam("object-group-item-id") UUID objectGroupItemId,
            @Context SecurityContext securityContext)
    {
        return apiImpl.deleteObjectGroupItem(
                getAuthenticationContext(securityContext),
                objectGroupName,
                objectGroupItemId);
    }

    /**
     * Mirrors deleteObjectGroupItem for policy rules: the policy name, then the rule UUID. For
     * DELETE /v1/maintenance/policies/nightly/rules/<uuid> the delegate gets (context, "nightly",
     * that UUID).
     */
    @DELETE
    @Path("/maintenance/policies/{policy-name}/rules/{policy-rule-id}")
    @Produces({"application/json"})
    public Response deletePolicyRule(
            @PathParam("policy-name") String policyName,
            @PathParam("policy-rule-id") UUID policyRuleId,
            @Context SecurityContext securityContext)
    {
        return apiImpl.deletePolicyRule(
                getAuthenticationContext(securityContext),
                policyName,
                policyRuleId);
    }

    /**
     * Removes the principal named in the path; the same path also answers GET and POST in
     * getPrincipal and updatePrincipal.
     */
    @DELETE
    @Path("/principals/{principal}")
    @Produces({"application/json"})
    public Response deletePrincipal(
            @PathParam("principal") String principalName,
            @Context SecurityContext securityContext)
    {
        return apiImpl.deletePrincipal(
                getAuthenticationContext(securityContext),
                principalName);
    }

    /**
     * Removes the security provider named in the path; the delegate returns the response for both
     * success and failure.
     */
    @DELETE
    @Path("/security-providers/{security-provider}")
    @Produces({"application/json"})
    public Response deleteSecurityProvider(
            @PathParam("security-provider") String securityProviderName,
            @Context SecurityContext securityContext)
    {
        return apiImpl.deleteSecurityProvider(
                getAuthenticationContext(securityContext),
                securityProviderName);
    }

    /**
     * GET on the compute engine item path; the name is the only input, and the delegate's
     * Response, whether found or not, is returned as is.
     */
    @GET
    @Path("/compute-engines/{compute-engine}")
    @Produces({"application/json"})
    public Response getComputeEngine(
            @PathParam("compute-engine") String computeEngineName,
            @Context SecurityContext securityContext)
    {
        return apiImpl.getComputeEngine(
                getAuthenticationContext(securityContext),
                computeEngineName);
    }

    /**
     * Although named get, this is a POST with a JSON body, because the lookup criteria travel in
     * an IcebergCteTableForReuseRequest while the catalog is named in the path. No GET handler
     * exists for this path, so a GET request to it does not reach this method.
     */
    @POST
    @Path("/iceberg-catalogs/{iceberg-catalog}/cte-table-for-reuse")
    @Consumes({"application/json"})
    @Produces({"application/json"})
    public Response getCteTableForReuse(
            @PathParam("iceberg-catalog") String icebergCatalogName,
            IcebergCteTableForReuseRequest icebergCteTableForReuseRequest,
            @Context SecurityContext securityContext)
    {
        return apiImpl.getCteTableForReuse(
                getAuthenticationContext(securityContext),
                icebergCatalogName,
                icebergCteTableForReuseRequest);
    }

    /**
     * Reads the event listener named in the path; there is no body or query parameter.
     */
    @GET
    @Path("/event-listeners/{event-listener}")
    @Produces({"application/json"})
    public Response getEventListener(
            @PathParam("event-listener") String eventListenerName,
            @Context SecurityContext securityContext)
    {
        return apiImpl.getEventListener(
                getAuthenticationContext(securityContext),
                eventListenerName);
    }

    /**
     * Reads the file system named in the path. Its connectivity is checked separately through
     * checkFileSystem on the same path plus /check.
     */
    @GET
    @Path("/file-systems/{file-system}")
    @Produces({"application/json"})
    public Response getFileSystem(
            @PathParam("file-system") String fileSystemName,
            @Context SecurityContext securityContext)
    {
        return apiImpl.getFileSystem(
                getAuthenticationContext(securityContext),
                fileSystemName);
    }

    /**
     * Reads the Iceberg catalog named in the path; no query parameters such as paging apply to
     * this single-item read.
     */
    @GET
    @Path("/iceberg-catalogs/{iceberg-catalog}")
    @Produces({"application/json"})
    public Response getIcebergCatalog(
            @PathParam("iceberg-catalog") String icebergCatalogName,
            @Context SecurityContext securityContext)
    {
        return apiImpl.getIcebergCatalog(
                getAuthenticationContext(securityContext),
                icebergCatalogName);
    }

    /**
     * Hierarchical path of catalog then namespace, forwarded in that order. GET
     * /v1/iceberg-catalogs/lake/namespaces/sales reaches the delegate as (context, "lake",
     * "sales"); swapping two String arguments would still compile, so the order must be kept by
     * hand.
     */
    @GET
    @Path("/iceberg-catalogs/{iceberg-catalog}/namespaces/{iceberg-namespace}")
    @Produces({"application/json"})
    public Response getIcebergNamespace(
            @PathParam("iceberg-catalog") String icebergCatalogName,
            @PathParam("iceberg-namespace") String icebergNamespaceName,
            @Context SecurityContext securityContext)
    {
        return apiImpl.getIcebergNamespace(
                getAuthenticationContext(securityContext),
                icebergCatalogName,
                icebergNamespaceName);
    }

    /**
     * Three String segments, catalog then namespace then object, passed in that order. Nothing
     * here constrains the object's type; listIcebergObjects is where a type filter appears.
     */
    @GET
    @Path("/iceberg-catalogs/{iceberg-catalog}/namespaces/{iceberg-namespace}/objects/{iceberg-object}")
    @Produces({"application/json"})
    public Response getIcebergObject(
            @PathParam("iceberg-catalog") String icebergCatalogName,
            @PathParam("iceberg-namespace") String icebergNamespaceName,
            @PathParam("iceberg-object") String icebergObjectName,
            @Context SecurityContext securityContext)
    {
        return apiImpl.getIcebergObject(
                getAuthenticationContext(securityContext),
                icebergCatalogName,
                icebergNamespaceName,
                icebergObjectName);
    }

    /**
     * Same three segments as getIcebergObject, followed by the literal /maintenance/summary, which
     * keeps the route apart from the evaluation-log and operations paths under the same object.
     */
    @GET
    @Path("/iceberg-catalogs/{iceberg-catalog}/namespaces/{iceberg-namespace}/objects/{iceberg-object}/maintenance/summary")
    @Produces({"application/json"})
    public Response getIcebergObjectMaintenanceSummary(
            @PathParam("iceberg-catalog") String icebergCatalogName,
            @PathParam("iceberg-namespace") String icebergNamespaceName,
            @PathParam("iceberg-object") String icebergObjectName,
            @Context SecurityContext securityContext)
    {
        return apiImpl.getIcebergObjectMaintenanceSummary(
                getAuthenticationContext(securityContext),
                icebergCatalogName,
                icebergNamespaceName,
                icebergObjectName);
    }

    /**
     * Reads the maintenance job named in the path; listing all jobs uses the collection path
     * instead.
     */
    @GET
    @Path("/maintenance/jobs/{job-name}")
    @Produces({"application/json"})
    public Response getMaintenanceJob(
            @PathParam("job-name") String jobName,
            @Context SecurityContext securityContext)
    {
        return apiImpl.getMaintenanceJob(
                getAuthenticationContext(securityContext),
                jobName);
    }

    /**
     * Reads one maintenance operation by UUID; a segment that does not parse as a UUID ends in 404
     * before the delegate runs.
     */
    @GET
    @Path("/maintenance/operations/{operation-id}")
    @Produces({"application/json"})
    public Response getMaintenanceOperation(
            @PathParam("operation-id") UUID operationId,
            @Context SecurityContext securityContext)
    {
        return apiImpl.getMaintenanceOperation(
                getAuthenticationContext(securityContext),
                operationId);
    }

    /**
     * Reads the policy named in the path; its rules are listed separately through listPolicyRules.
     */
    @GET
    @Path("/maintenance/policies/{policy-name}")
    @Produces({"application/json"})
    public Response getMaintenancePolicy(
            @PathParam("policy-name") String policyName,
            @Context SecurityContext securityContext)
    {
        return apiImpl.getMaintenancePolicy(
                getAuthenticationContext(securityContext),
                policyName);
    }

    /**
     * The template segment is named evaluation-id while the Java parameter is rulesEvaluationId;
     * only the annotation value has to match the URI template, so renaming the Java parameter does
     * not change the route.
     */
    @GET
    @Path("/maintenance/evaluation-log/{evaluation-id}")
    @Produces({"application/json"})
    public Response getMaintenancePolicyEvaluationLogItem(
            @PathParam("evaluation-id") UUID rulesEvaluationId,
            @Context SecurityContext securityContext)
    {
        return apiImpl.getMaintenancePolicyEvaluationLogItem(
                getAuthenticationContext(securityContext),
                rulesEvaluationId);
    }

    /**
     * Reads the object group named in the path; its items and the objects they cover are served by
     * separate list endpoints.
     */
    @GET
    @Path("/object-groups/{object-group}")
    @Produces({"application/json"})
    public Response getObjectGroup(
            @PathParam("object-group") String objectGroupName,
            @Context SecurityContext securityContext)
    {
        return apiImpl.getObjectGroup(
                getAuthenticationContext(securityContext),
                objectGroupName);
    }

    /**
     * Reads one rule of a policy: the policy name, then the rule UUID, the same pair that
     * updatePolicyRule (POST) and deletePolicyRule (DELETE) use on this path.
     */
    @GET
    @Path("/maintenance/policies/{policy-name}/rules/{policy-rule-id}")
    @Produces({"application/json"})
    public Response getPolicyRule(
            @PathParam("policy-name") String policyName,
            @PathParam("policy-rule-id") UUID policyRuleId,
            @Context SecurityContext securityContext)
    {
        return apiImpl.getPolicyRule(
                getAuthenticationContext(securityContext),
                policyName,
                policyRuleId);
    }

    /**
     * Reads the principal named in the path.
     */
    @GET
    @Path("/principals/{principal}")
    @Produces({"application/json"})
    public Response getPrincipal(
            @PathParam("principal") String principalName,
            @Context SecurityContext securityContext)
    {
        return apiImpl.getPrincipal(
                getAuthenticationContext(securityContext),
                principalName);
    }

    /**
     * Reads the security provider named in the path.
     */
    @GET
    @Path("/security-providers/{security-provider}")
    @Produces({"application/json"})
    public Response getSecurityProvider(
            @PathParam("security-provider") String securityProviderName,
            @Context SecurityContext securityContext)
    {
        return apiImpl.getSecurityProvider(
                getAuthenticationContext(securityContext),
                securityProviderName);
    }

    /**
     * Ownership, privilege and role grants are POST actions under /v1/security whose whole subject
     * is in the JSON body; no path segment names the securable or the principal.
     */
    @POST
    @Path("/security/grant-ownership")
    @Consumes({"application/json"})
    @Produces({"application/json"})
    public Response grantOwnership(
            GrantOwnershipRequest grantOwnershipRequest,
            @Context SecurityContext securityContext)
    {
        return apiImpl.grantOwnership(
                getAuthenticationContext(securityContext),
                grantOwnershipRequest);
    }

    /**
     * Grants a privilege as described by the body; revokePrivilege is its counterpart under the
     * same /v1/security prefix.
     */
    @POST
    @Path("/security/grant-privilege")
    @Consumes({"application/json"})
    @Produces({"application/json"})
    public Response grantPrivilege(
            GrantPrivilegeRequest grantPrivilegeRequest,
            @Context SecurityContext securityContext)
    {
        return apiImpl.grantPrivilege(
                getAuthenticationContext(securityContext),
                grantPrivilegeRequest);
    }

    /**
     * Grants a role as described by the body; revokeRole reverses it, and roleMembers reads the
     * result.
     */
    @POST
    @Path("/security/grant-role")
    @Consumes({"application/json"})
    @Produces({"application/json"})
    public Response grantRole(
            GrantRoleRequest grantRoleRequest,
            @Context SecurityContext securityContext)
    {
        return apiImpl.grantRole(
                getAuthenticationContext(securityContext),
                grantRoleRequest);
    }

    /**
     * Paging parameters are mapped by annotation: pageToken to page, prevPageToken to prevPage,
     * and pageSize to an Integer. Absent values arrive as null rather than 0, leaving defaults to
     * the delegate. GET /v1/access-tokens?pageSize=20 gives (context, null, null, null, 20), while
     * pageSize=ten fails Integer conversion and ends in 404.
     */
    @GET
    @Path("/access-tokens")
    @Produces({"application/json"})
    public Response listAccessTokens(
            @QueryParam("principalName") String principalName,
            @QueryParam("pageToken") String page,
            @QueryParam("prevPageToken") String prevPage,
            @QueryParam("pageSize") Integer pageSize,
            @Context SecurityContext securityContext)
    {
        return apiImpl.listAccessTokens(
                getAuthenticationContext(securityContext),
                principalName,
                page,
                prevPage,
                pageSize);
    }

    /**
     * Lists compute engines with the standard three paging values and no filter; the delegate
     * receives them in the order page, prevPage, pageSize.
     */
    @GET
    @Path("/compute-engines")
    @Produces({"application/json"})
    public Response listComputeEngines(
            @QueryParam("pageToken") String page,
            @QueryParam("prevPageToken") String prevPage,
            @QueryParam("pageSize") Integer pageSize,
            @Context SecurityContext securityContext)
    {
        return apiImpl.listComputeEngines(
                getAuthenticationContext(securityContext),
                page,
                prevPage,
                pageSize);
    }

    /**
     * Lists event listeners with the same paging triple.
     */
    @GET
    @Path("/event-listeners")
    @Produces({"application/json"})
    public Response listEventListeners(
            @QueryParam("pageToken") String page,
            @QueryParam("prevPageToken") String prevPage,
            @QueryParam("pageSize") Integer pageSize,
            @Context SecurityContext securityContext)
    {
        return apiImpl.listEventListeners(
                getAuthenticationContext(securityContext),
                page,
                prevPage,
                pageSize);
    }

    /**
     * Lists file systems with the same paging triple.
     */
    @GET
    @Path("/file-systems")
    @Produces({"application/json"})
    public Response listFileSystems(
            @QueryParam("pageToken") String page,
            @QueryParam("prevPageToken") String prevPage,
            @QueryParam("pageSize") Integer pageSize,
            @Context SecurityContext securityContext)
    {
        return apiImpl.listFileSystems(
                getAuthenticationContext(securityContext),
                page,
                prevPage,
                pageSize);
    }

    /**
     * Lists Iceberg catalogs with the same paging triple.
     */
    @GET
    @Path("/iceberg-catalogs")
    @Produces({"application/json"})
    public Response listIcebergCatalogs(
            @QueryParam("pageToken") String page,
            @QueryParam("prevPageToken") String prevPage,
            @QueryParam("pageSize") Integer pageSize,
            @Context SecurityContext securityContext)
    {
        return apiImpl.listIcebergCatalogs(
                getAuthenticationContext(securityContext),
                page,
                prevPage,
                pageSize);
    }

    /**
     * The catalog is a query parameter named catalog here, not a path segment, so omitting it
     * passes null and the delegate decides whether to list across all catalogs or to reject the
     * request.
     */
    @GET
    @Path("/iceberg-namespaces")
    @Produces({"application/json"})
    public Response listIcebergNamespaces(
            @QueryParam("catalog") String icebergCatalogName,
            @QueryParam("pageToken") String page,
            @QueryParam("prevPageToken") String prevPage,
            @QueryParam("pageSize") Integer pageSize,
            @Context SecurityContext securityContext)
    {
        return apiImpl.listIcebergNamespaces(
                getAuthenticationContext(securityContext),
                icebergCatalogName,
                page,
                prevPage,
                pageSize);
    }

    /**
     * Object identity comes from three path segments, and the optional ruleId query parameter
     * narrows the log. It is converted to a UUID, so a malformed value ends in 404, and an absent
     * one arrives as null. ruleId goes to the delegate before the paging triple.
     */
    @GET
    @Path("/iceberg-catalogs/{iceberg-catalog}/namespaces/{iceberg-namespace}/objects/{iceberg-object}/maintenance/evaluation-log")
    @Produces({"application/json"})
    public Response listIcebergObjectEvaluationLog(
            @PathParam("iceberg-catalog") String icebergCatalogName,
            @PathParam("iceberg-namespace") String icebergNamespaceName,
            @PathParam("iceberg-object") String icebergObjectName,
            @QueryParam("ruleId") UUID ruleId,
            @QueryParam("pageToken") String page,
            @QueryParam("prevPageToken") String prevPage,
            @QueryParam("pageSize") Integer pageSize,
            @Context SecurityContext securityContext)
    {
        return apiImpl.listIcebergObjectEvaluationLog(
                getAuthenticationContext(securityContext),
                icebergCatalogName,
                icebergNamespaceName,
                icebergObjectName,
                ruleId,
                page,
                prevPage,
                pageSize);
    }

    /**
     * Same parameter layout as listIcebergObjectEvaluationLog, but on the maintenance operations
     * path of the object: three segments, then an optional rule UUID, then paging.
     */
    @GET
    @Path("/iceberg-catalogs/{iceberg-catalog}/namespaces/{iceberg-namespace}/objects/{iceberg-object}/maintenance/operations")
    @Produces({"application/json"})
    public Response listIcebergObjectOperations(
            @PathParam("iceberg-catalog") String icebergCatalogName,
            @PathParam("iceberg-namespace") String icebergNamespaceName,
            @PathParam("iceberg-object") String icebergObjectName,
            @QueryParam("ruleId") UUID ruleId,
            @QueryParam("pageToken") String page,
            @QueryParam("prevPageToken") String prevPage,
            @QueryParam("pageSize") Integer pageSize,
            @Context SecurityContext securityContext)
    {
        return apiImpl.listIcebergObjectOperations(
                getAuthenticationContext(securityContext),
                icebergCatalogName,
                icebergNamespaceName,
                icebergObjectName,
                ruleId,
                page,
                prevPage,
                pageSize);
    }

    /**
     * All filters are optional query parameters: catalog, namespace and objectType as raw Strings,
     * then paging. objectType is not an enum here, so any spelling reaches the delegate. For
     * ?catalog=lake&pageSize=50 the delegate gets (context, "lake", null, null, null, null, 50).
     */
    @GET
    @Path("/iceberg-objects")
    @Produces({"application/json"})
    public Response listIcebergObjects(
            @QueryParam("catalog") String icebergCatalogName,
            @QueryParam("namespace") String icebergNamespaceName,
            @QueryParam("objectType") String icebergObjectType,
            @QueryParam("pageToken") String page,
            @QueryParam("prevPageToken") String prevPage,
            @QueryParam("pageSize") Integer pageSize,
            @Context SecurityContext securityContext)
    {
        return apiImpl.listIcebergObjects(
                getAuthenticationContext(securityContext),
                icebergCatalogName,
                icebergNamespaceName,
                icebergObjectType,
                page,
                prevPage,
                pageSize);
    }

    /**
     * The locale is a raw String from the path, so no locale parsing or fallback happens here;
     * listLocales lists the values offered.
     */
    @GET
    @Path("/i18n/labels/{locale}")
    @Produces({"application/json"})
    public Response listLabels(
            @PathParam("locale") String locale,
            @Context SecurityContext securityContext)
    {
        return apiImpl.listLabels(
                getAuthenticationContext(securityContext),
                locale);
    }

    /**
     * Takes no input besides the caller's context and returns whatever locale list the delegate
     * builds.
     */
    @GET
    @Path("/i18n/locales")
    @Produces({"application/json"})
    public Response listLocales(
            @Context SecurityContext securityContext)
    {
        return apiImpl.listLocales(
                getAuthenticationContext(securityContext));
    }

    /**
     * Unlike most list endpoints, the extra filter value comes after the paging triple in the
     * delegate call, so the order here (page, prevPage, pageSize, filter) must match V1ApiImpl's
     * signature.
     */
    @GET
    @Path("/maintenance/jobs")
    @Produces({"application/json"})
    public Response listMaintenanceJobs(
            @QueryParam("pageToken") String page,
            @QueryParam("prevPageToken") String prevPage,
            @QueryParam("pageSize") Integer pageSize,
            @QueryParam("filter") String filter,
            @Context SecurityContext securityContext)
    {
        return apiImpl.listMaintenanceJobs(
                getAuthenticationContext(securityContext),
                page,
                prevPage,
                pageSize,
                filter);
    }

    /**
     * Same layout as listMaintenanceJobs: paging first, then the optional raw filter String, which
     * is null when absent.
     */
    @GET
    @Path("/maintenance/operations")
    @Produces({"application/json"})
    public Response listMaintenanceOperations(
            @QueryParam("pageToken") String page,
            @QueryParam("prevPageToken") String prevPage,
            @QueryParam("pageSize") Integer pageSize,
            @QueryParam("filter") String filter,
            @Context SecurityContext securityContext)
    {
        return apiImpl.listMaintenanceOperations(
                getAuthenticationContext(securityContext),
                page,
                prevPage,
                pageSize,
                filter);
    }

    /**
     * Lists policies with only the paging triple; there is no filter parameter here, unlike jobs
     * and operations.
     */
    @GET
    @Path("/maintenance/policies")
    @Produces({"application/json"})
    public Response listMaintenancePolicies(
            @QueryParam("pageToken") String page,
            @QueryParam("prevPageToken") String prevPage,
            @QueryParam("pageSize") Integer pageSize,
            @Context SecurityContext securityContext)
    {
        return apiImpl.listMaintenancePolicies(
                getAuthenticationContext(securityContext),
                page,
                prevPage,
                pageSize);
    }

    /**
     * A list served by POST because its criteria arrive as a JSON body; the catalog comes from the
     * path, and both are forwarded with the context.
     */
    @POST
    @Path("/iceberg-catalogs/{iceberg-catalog}/materialized-views-for-rewrite")
    @Consumes({"application/json"})
    @Produces({"application/json"})
    public Response listMaterializedViewsForRewrite(
            @PathParam("iceberg-catalog") String icebergCatalogName,
            IcebergMaterializedViewForRewriteListRequest icebergMaterializedViewForRewriteListRequest,
            @Context SecurityContext securityContext)
    {
        return apiImpl.listMaterializedViewsForRewrite(
                getAuthenticationContext(securityContext),
                icebergCatalogName,
                icebergMaterializedViewForRewriteListRequest);
    }

    /**
     * Lists the items of the group named in the path, with the group name placed before the paging
     * triple.
     */
    @GET
    @Path("/object-groups/{object-group}/items")
    @Produces({"application/json"})
    public Response listObjectGroupItems(
            @PathParam("object-group") String objectGroupName,
            @QueryParam("pageToken") String page,
            @QueryParam("prevPageToken") String prevPage,
            @QueryParam("pageSize") Integer pageSize,
            @Context SecurityContext securityContext)
    {
        return apiImpl.listObjectGroupItems(
                getAuthenticationContext(securityContext),
                objectGroupName,
                page,
                prevPage,
                pageSize);
    }

    /**
     * Two optional filters precede paging: itemId, converted to a UUID, so a malformed value ends
     * in 404, and objectType as a raw String. For ?itemId=<uuid>&pageSize=10 on group sales the
     * delegate gets (context, "sales", that UUID, null, null, null, 10).
     */
    @GET
    @Path("/object-groups/{object-group}/objects")
    @Produces({"application/json"})
    public Response listObjectGroupObjects(
            @PathParam("object-group") String objectGroupName,
            @QueryParam("itemId") UUID itemId,
            @QueryParam("objectType") String objectType,
            @QueryParam("pageToken") String page,
            @QueryParam("prevPageToken") String prevPage,
            @QueryParam("pageSize") Integer pageSize,
            @Context SecurityContext securityContext)
    {
        return apiImpl.listObjectGroupObjects(
                getAuthenticationContext(securityContext),
                objectGroupName,
                itemId,
                objectType,
                page,
                prevPage,
                pageSize);
    }

    /**
     * Lists object groups with only the paging triple.
     */
    @GET
    @Path("/object-groups")
    @Produces({"application/json"})
    public Response listObjectGroups(
            @QueryParam("pageToken") String page,
            @QueryParam("prevPageToken") String prevPage,
            @QueryParam("pageSize") Integer pageSize,
            @Context SecurityContext securityContext)
    {
        return apiImpl.listObjectGroups(
                getAuthenticationContext(securityContext),
                page,
                prevPage,
                pageSize);
    }

    /**
     * The segment is converted to the PluginCategory enum by JAX-RS; a value that does not match
     * fails conversion before the method runs and does not reach the delegate.
     */
    @GET
    @Path("/plugin-metadata/{plugin-category}")
    @Produces({"application/json"})
    public Response listPluginsMetadata(
            @PathParam("plugin-category") PluginCategory pluginCategory,
            @Context SecurityContext securityContext)
    {
        return apiImpl.listPluginsMetadata(
                getAuthenticationContext(securityContext),
                pluginCategory);
    }

    /**
     * Policy name from the path, then an optional rule UUID to narrow the log, then paging, in the
     * same order as the per-object evaluation log but scoped to one policy.
     */
    @GET
    @Path("/maintenance/policies/{policy-name}/evaluation-log")
    @Produces({"application/json"})
    public Response listPolicyEvaluationLog(
            @PathParam("policy-name") String policyName,
            @QueryParam("ruleId") UUID ruleId,
            @QueryParam("pageToken") String page,
            @QueryParam("prevPageToken") String prevPage,
            @QueryParam("pageSize") Integer pageSize,
            @Context SecurityContext securityContext)
    {
        return apiImpl.listPolicyEvaluationLog(
                getAuthenticationContext(securityContext),
                policyName,
                ruleId,
                page,
                prevPage,
                pageSize);
    }

    /**
     * Lists the rules of the policy named in the path, with the name placed before the paging
     * triple.
     */
    @GET
    @Path("/maintenance/policies/{policy-name}/rules")
    @Produces({"application/json"})
    public Response listPolicyRules(
            @PathParam("policy-name") String policyName,
            @QueryParam("pageToken") String page,
            @QueryParam("prevPageToken") String prevPage,
            @QueryParam("pageSize") Integer pageSize,
            @Context SecurityContext securityContext)
    {
        return apiImpl.listPolicyRules(
                getAuthenticationContext(securityContext),
                policyName,
                page,
                prevPage,
                pageSize);
    }

    /**
     * principalActive is a Boolean with three states: absent gives null, "true" gives TRUE, and
     * any other text such as "yes" gives FALSE under Boolean parsing rules. principalType stays a
     * raw String. Both filters precede paging.
     */
    @GET
    @Path("/principals")
    @Produces({"application/json"})
    public Response listPrincipals(
            @QueryParam("principalType") String principalType,
            @QueryParam("principalActive") Boolean principalActive,
            @QueryParam("pageToken") String page,
            @QueryParam("prevPageToken") String prevPage,
            @QueryParam("pageSize") Integer pageSize,
            @Context SecurityContext securityContext)
    {
        return apiImpl.listPrincipals(
                getAuthenticationContext(securityContext),
                principalType,
                principalActive,
                page,
                prevPage,
                pageSize);
    }

    /**
     * Lists security providers with only the paging triple.
     */
    @GET
    @Path("/security-providers")
    @Produces({"application/json"})
    public Response listSecurityProviders(
            @QueryParam("pageToken") String page,
            @QueryParam("prevPageToken") String prevPage,
            @QueryParam("pageSize") Integer pageSize,
            @Context SecurityContext securityContext)
    {
        return apiImpl.listSecurityProviders(
                getAuthenticationContext(securityContext),
                page,
                prevPage,
                pageSize);
    }

    /**
     * Reads the grants of the principal named in the path; there is no paging here, so the
     * delegate returns the whole result in one response.
     */
    @GET
    @Path("/security/principal-privilege-grants/{principal}")
    @Produces({"application/json"})
    public Response principalPrivilegeGrants(
            @PathParam("principal") String principal,
            @Context SecurityContext securityContext)
    {
        return apiImpl.principalPrivilegeGrants(
                getAuthenticationContext(securityContext),
                principal);
    }

    /**
     * Returns the privilege type catalogue; the only input is the caller's context.
     */
    @GET
    @Path("/security/privilege-types")
    @Produces({"application/json"})
    public Response privilegeTypes(
            @Context SecurityContext securityContext)
    {
        return apiImpl.privilegeTypes(
                getAuthenticationContext(securityContext));
    }

    /**
     * Returns the privileged action catalogue; like privilegeTypes and securableTypes it takes no
     * parameters.
     */
    @GET
    @Path("/security/privileged-actions")
    @Produces({"application/json"})
    public Response privilegedActions(
            @Context SecurityContext securityContext)
    {
        return apiImpl.privilegedActions(
                getAuthenticationContext(securityContext));
    }

    /**
     * Revokes the privilege described by the body; its request type differs from the one
     * grantPrivilege takes.
     */
    @POST
    @Path("/security/revoke-privilege")
    @Consumes({"application/json"})
    @Produces({"application/json"})
    public Response revokePrivilege(
            RevokePrivilegeRequest revokePrivilegeRequest,
            @Context SecurityContext securityContext)
    {
        return apiImpl.revokePrivilege(
                getAuthenticationContext(securityContext),
                revokePrivilegeRequest);
    }

    /**
     * Revokes the role described by the body.
     */
    @POST
    @Path("/security/revoke-role")
    @Consumes({"application/json"})
    @Produces({"application/json"})
    public Response revokeRole(
            RevokeRoleRequest revokeRoleRequest,
            @Context SecurityContext securityContext)
    {
        return apiImpl.revokeRole(
                getAuthenticationContext(securityContext),
                revokeRoleRequest);
    }

    /**
     * Lists the members of the role named in the path, without paging.
     */
    @GET
    @Path("/security/role-members/{role}")
    @Produces({"application/json"})
    public Response roleMembers(
            @PathParam("role") String role,
            @Context SecurityContext securityContext)
    {
        return apiImpl.roleMembers(
                getAuthenticationContext(securityContext),
                role);
    }

    /**
     * The literal segment search keeps this route apart from listIcebergObjects. The query text
     * arrives in a parameter named search and is bound to query, and objectType stays a raw
     * String. GET /v1/iceberg-objects/search?search=orders gives (context, "orders", null, null,
     * null, null).
     */
    @GET
    @Path("/iceberg-objects/search")
    @Produces({"application/json"})
    public Response searchIcebergObjects(
            @QueryParam("search") String query,
            @QueryParam("objectType") String icebergObjectType,
            @QueryParam("pageToken") String page,
            @QueryParam("prevPageToken") String prevPage,
            @QueryParam("pageSize") Integer pageSize,
            @Context SecurityContext securityContext)
    {
        return apiImpl.searchIcebergObjects(
                getAuthenticationContext(securityContext),
                query,
                icebergObjectType,
                page,
                prevPage,
                pageSize);
    }

    /**
     * Search within one group: the group name from the path, then the search text, then objectType
     * and paging. The literal /search segment separates this route from listObjectGroupObjects.
     */
    @GET
    @Path("/object-groups/{object-group}/objects/search")
    @Produces({"application/json"})
    public Response searchObjectGroupObjects(
            @PathParam("object-group") String objectGroupName,
            @QueryParam("search") String query,
            @QueryParam("objectType") String objectType,
            @QueryParam("pageToken") String page,
            @QueryParam("prevPageToken") String prevPage,
            @QueryParam("pageSize") Integer pageSize,
            @Context SecurityContext securityContext)
    {
        return apiImpl.searchObjectGroupObjects(
                getAuthenticationContext(securityContext),
                objectGroupName,
                query,
                objectType,
                page,
                prevPage,
                pageSize);
    }

    /**
     * Although it reads data, this endpoint uses POST so that the securable can be described in a
     * JSON body rather than in a path or query parameters.
     */
    @POST
    @Path("/security/securable-privilege-grants")
    @Consumes({"application/json"})
    @Produces({"application/json"})
    public Response securablePrivilegeGrants(
            SecurablePrivilegeGrantsRequest securablePrivilegeGrantsRequest,
            @Context SecurityContext securityContext)
    {
        return apiImpl.securablePrivilegeGrants(
                getAuthenticationContext(securityContext),
                securablePrivilegeGrantsRequest);
    }

    /**
     * Returns the securable type catalogue, with no parameters besides the context.
     */
    @GET
    @Path("/security/securable-types")
    @Produces({"application/json"})
    public Response securableTypes(
            @Context SecurityContext securityContext)
    {
        return apiImpl.securableTypes(
                getAuthenticationContext(securityContext));
    }

    /**
     * Starting an operation is a POST to the collection path, which also answers GET in
     * listMaintenanceOperations; the started operation is then addressed by UUID for reading and
     * cancellation.
     */
    @POST
    @Path("/maintenance/operations")
    @Consumes({"application/json"})
    @Produces({"application/json"})
    public Response startMaintenanceOperation(
            MaintenanceOperationStartRequest maintenanceOperationStartRequest,
            @Context SecurityContext securityContext)
    {
        return apiImpl.startMaintenanceOperation(
                getAuthenticationContext(securityContext),
                maintenanceOperationStartRequest);
    }

    /**
     * Takes a trigger test body, forwarded as deserialised; the shown code changes no state here,
     * and what the test does is up to the delegate.
     */
    @POST
    @Path("/maintenance/test-evaluation")
    @Consumes({"application/json"})
    @Produces({"application/json"})
    public Response testMaintenanceTriggerEvaluation(
            MaintenanceTriggerTestRequest maintenanceTriggerTestRequest,
            @Context SecurityContext securityContext)
    {
        return apiImpl.testMaintenanceTriggerEvaluation(
                getAuthenticationContext(securityContext),
                maintenanceTriggerTestRequest);
    }

    /**
     * Updates use POST on the item path rather than PUT or PATCH; whether the body replaces or
     * merges fields is up to the delegate. The name in the path comes before the body in the call.
     */
    @POST
    @Path("/compute-engines/{compute-engine}")
    @Consumes({"application/json"})
    @Produces({"application/json"})
    public Response updateComputeEngine(
            @PathParam("compute-engine") String computeEngineName,
            ComputeEngineUpdateRequest computeEngineUpdateRequest,
            @Context SecurityContext securityContext)
    {
        return apiImpl.updateComputeEngine(
                getAuthenticationContext(securityContext),
                computeEngineName,
                computeEngineUpdateRequest);
    }

    /**
     * Updates the event listener named in the path from the JSON body.
     */
    @POST
    @Path("/event-listeners/{event-listener}")
    @Consumes({"application/json"})
    @Produces({"application/json"})
    public Response updateEventListener(
            @PathParam("event-listener") String eventListenerName,
            EventListenerUpdateRequest eventListenerUpdateRequest,
            @Context SecurityContext securityContext)
    {
        return apiImpl.updateEventListener(
                getAuthenticationContext(securityContext),
                eventListenerName,
                eventListenerUpdateRequest);
    }

    /**
     * Updates the file system named in the path from the JSON body.
     */
    @POST
    @Path("/file-systems/{file-system}")
    @Consumes({"application/json"})
    @Produces({"application/json"})
    public Response updateFileSystem(
            @PathParam("file-system") String fileSystemName,
            FileSystemUpdateRequest fileSystemUpdateRequest,
            @Context SecurityContext securityContext)
    {
        return apiImpl.updateFileSystem(
                getAuthenticationContext(securityContext),
                fileSystemName,
                fileSystemUpdateRequest);
    }

    /**
     * Updates the Iceberg catalog named in the path from the JSON body.
     */
    @POST
    @Path("/iceberg-catalogs/{iceberg-catalog}")
    @Consumes({"application/json"})
    @Produces({"application/json"})
    public Response updateIcebergCatalog(
            @PathParam("iceberg-catalog") String icebergCatalogName,
            IcebergCatalogUpdateRequest icebergCatalogUpdateRequest,
            @Context SecurityContext securityContext)
    {
        return apiImpl.updateIcebergCatalog(
                getAuthenticationContext(securityContext),
                icebergCatalogName,
                icebergCatalogUpdateRequest);
    }

    /**
     * Updates the maintenance job named in the path from the JSON body.
     */
    @POST
    @Path("/maintenance/jobs/{job-name}")
    @Consumes({"application/json"})
    @Produces({"application/json"})
    public Response updateMaintenanceJob(
            @PathParam("job-name") String jobName,
            MaintenanceJobUpdateRequest maintenanceJobUpdateRequest,
            @Context SecurityContext securityContext)
    {
        return apiImpl.updateMaintenanceJob(
                getAuthenticationContext(securityContext),
                jobName,
                maintenanceJobUpdateRequest);
    }

    /**
     * Updates the policy named in the path. Its rules are changed separately through
     * updatePolicyRule on the deeper rules path.
     */
    @POST
    @Path("/maintenance/policies/{policy-name}")
    @Consumes({"application/json"})
    @Produces({"application/json"})
    public Response updateMaintenancePolicy(
            @PathParam("policy-name") String policyName,
            MaintenancePolicyUpdateRequest maintenancePolicyUpdateRequest,
            @Context SecurityContext securityContext)
    {
        return apiImpl.updateMaintenancePolicy(
                getAuthenticationContext(securityContext),
                policyName,
                maintenancePolicyUpdateRequest);
    }

    /**
     * Updates the object group named in the path; items are changed through their own add and
     * delete endpoints.
     */
    @POST
    @Path("/object-groups/{object-group}")
    @Consumes({"application/json"})
    @Produces({"application/json"})
    public Response updateObjectGroup(
            @PathParam("object-group") String objectGroupName,
            ObjectGroupUpdateRequest objectGroupUpdateRequest,
            @Context SecurityContext securityContext)
    {
        return apiImpl.updateObjectGroup(
                getAuthenticationContext(securityContext),
                objectGroupName,
                objectGroupUpdateRequest);
    }

    /**
     * Longest update signature: policy name, rule UUID, then the body. A rule id that does not
     * parse as a UUID ends in 404 before the body is passed on.
     */
    @POST
    @Path("/maintenance/policies/{policy-name}/rules/{policy-rule-id}")
    @Consumes({"application/json"})
    @Produces({"application/json"})
    public Response updatePolicyRule(
            @PathParam("policy-name") String policyName,
            @PathParam("policy-rule-id") UUID policyRuleId,
            MaintenancePolicyRuleUpdateRequest maintenancePolicyRuleUpdateRequest,
            @Context SecurityContext securityContext)
    {
        return apiImpl.updatePolicyRule(
                getAuthenticationContext(securityContext),
                policyName,
                policyRuleId,
                maintenancePolicyRuleUpdateRequest);
    }

    /**
     * Updates the principal named in the path from the JSON body.
     */
    @POST
    @Path("/principals/{principal}")
    @Consumes({"application/json"})
    @Produces({"application/json"})
    public Response updatePrincipal(
            @PathParam("principal") String principalName,
            PrincipalUpdateRequest principalUpdateRequest,
            @Context SecurityContext securityContext)
    {
        return apiImpl.updatePrincipal(
                getAuthenticationContext(securityContext),
                principalName,
                principalUpdateRequest);
    }

    /**
     * Updates the security provider named in the path from the JSON body.
     */
    @POST
    @Path("/security-providers/{security-provider}")
    @Consumes({"application/json"})
    @Produces({"application/json"})
    public Response updateSecurityProvider(
            @PathParam("security-provider") String securityProviderName,
            SecurityProviderUpdateRequest securityProviderUpdateRequest,
            @Context SecurityContext securityContext)
    {
        return apiImpl.updateSecurityProvider(
                getAuthenticationContext(securityContext),
                securityProviderName,
                securityProviderUpdateRequest);
    }

    /**
     * Validates a trigger condition sent as the JSON body; like the other handlers it forwards the
     * context and the body and returns the delegate's Response unchanged.
     */
    @POST
    @Path("/maintenance/validate-trigger-condition")
    @Consumes({"application/json"})
    @Produces({"application/json"})
    public Response validateMaintenanceTriggerCondition(
            MaintenanceTriggerConditionValidationRequest maintenanceTriggerConditionValidationRequest,
            @Context SecurityContext securityContext)
    {
        return apiImpl.validateMaintenanceTriggerCondition(
                getAuthenticationContext(securityContext),
                maintenanceTriggerConditionValidationRequest);
    }
}
