/*
 * Turns any Throwable that escapes a JAX-RS resource into a JSON error response. The body format
 * depends on the request type that RequestClassifierFilter recorded on the servlet request:
 * ICEBERG requests get an Iceberg ErrorResponse, and every other type gets a CatalogErrorResponse.
 * Both paths attach the correlation id from RequestIdFilter when one exists, and both log only
 * failures that end in HTTP 500. The Iceberg path works in three stages: it unwraps parsing and IO
 * errors, translates catalog exceptions into Iceberg exceptions, and then picks the status from
 * the resulting exception class.
 */
package ru.valvario.catalog.server;

import io.airlift.jaxrs.JsonParsingException;
import io.airlift.log.Logger;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.iceberg.exceptions.AlreadyExistsException;
import org.apache.iceberg.exceptions.BadRequestException;
import org.apache.iceberg.exceptions.CherrypickAncestorCommitException;
import org.apache.iceberg.exceptions.CleanableFailure;
import org.apache.iceberg.exceptions.CommitFailedException;
import org.apache.iceberg.exceptions.CommitStateUnknownException;
import org.apache.iceberg.exceptions.DuplicateWAPCommitException;
import org.apache.iceberg.exceptions.ForbiddenException;
import org.apache.iceberg.exceptions.NamespaceNotEmptyException;
import org.apache.iceberg.exceptions.NoSuchIcebergTableException;
import org.apache.iceberg.exceptions.NoSuchNamespaceException;
import org.apache.iceberg.exceptions.NoSuchTableException;
import org.apache.iceberg.exceptions.NoSuchViewException;
import org.apache.iceberg.exceptions.NotAuthorizedException;
import org.apache.iceberg.exceptions.NotFoundException;
import org.apache.iceberg.exceptions.RESTException;
import org.apache.iceberg.exceptions.RuntimeIOException;
import org.apache.iceberg.exceptions.ServiceFailureException;
import org.apache.iceberg.exceptions.ServiceUnavailableException;
import org.apache.iceberg.exceptions.UnprocessableEntityException;
import org.apache.iceberg.exceptions.ValidationException;
import org.apache.iceberg.rest.responses.ErrorResponse;

import ru.valvario.catalog.iceberg.ValvaRioIcebergObjectType;
import ru.valvario.catalog.server.filters.RequestClassifierFilter;
import ru.valvario.catalog.server.filters.RequestIdFilter;
import ru.valvario.catalog.server.security.ResourceType;
import ru.valvario.catalog.spi.exception.CatalogAuthenticationException;
import ru.valvario.catalog.spi.exception.CatalogAuthorizationException;
import ru.valvario.catalog.spi.exception.CatalogBadRequestException;
import ru.valvario.catalog.spi.exception.CatalogErrorCode;
import ru.valvario.catalog.spi.exception.CatalogException;
import ru.valvario.catalog.spi.exception.CatalogInternalServerErrorException;
import ru.valvario.catalog.spi.exception.CatalogPropertyConflictException;
import ru.valvario.catalog.spi.exception.CatalogServiceUnavailableException;
import ru.valvario.catalog.spi.exception.CatalogUnsupportedOperationException;
import ru.valvario.catalog.spi.exception.HttpErrorCode;
import ru.valvario.catalog.spi.exception.iceberg.IcebergNamespaceAlreadyExistsException;
import ru.valvario.catalog.spi.exception.iceberg.IcebergNamespaceDoesNotExistException;
import ru.valvario.catalog.spi.exception.iceberg.IcebergNamespaceNotEmptyException;
import ru.valvario.catalog.spi.exception.iceberg.IcebergObjectAlreadyExistsException;
import ru.valvario.catalog.spi.exception.iceberg.IcebergObjectCommitFailedException;
import ru.valvario.catalog.spi.exception.iceberg.IcebergObjectDoesNotExistException;
import ru.valvario.catalog.spi.model.CatalogError;
import ru.valvario.catalog.spi.model.CatalogErrorResponse;

public class ServerExceptionMapper
        implements ExceptionMapper<Throwable> {
    private static final Logger logger = Logger.get(ServerExceptionMapper.class);

    /**
     * Injected by JAX-RS for the current request, so both filter helpers can read the values
     * stored on it earlier in the request.
     */
    @Context
    private HttpServletRequest request;

    @Override
    public Response toResponse(final Throwable exception) {
        final ResourceType.Type type;
        final String correlationId;
        final Response response;

        // The switch below has no default, so a ResourceType.Type constant added later needs its
        // own case here.
        type = RequestClassifierFilter.getRequestType(request);
        correlationId = RequestIdFilter.getCorrelation(request);

        response = switch (type) {
            // CATALOG_MANAGEMENT_READ and OTHER share the catalog error format with CATALOG.
            case CATALOG, CATALOG_MANAGEMENT_READ, OTHER -> toCatalogError(exception, correlationId);
            case ICEBERG -> toIcebergError(exception, correlationId);
        };

        return response;
    }

    /**
     * Builds a CatalogErrorResponse. JAX-RS WebApplicationExceptions keep their own status.
     * Everything else is turned into a CatalogException, whose error code sets both the body code
     * and the HTTP status via toHttpErrorCode.
     */
    private Response toCatalogError(final Throwable exception,
                                    final String correlationId) {
        final WebApplicationException webApplicationException;
        final Map<String, String> details;
        final CatalogException catalogException;
        final CatalogError catalogError;
        final CatalogErrorResponse errorResponse;
        final Throwable newExceptionEx;
        final HttpErrorCode httpErrorCode;

        // Routing and framework errors, such as an unmatched path, keep the status the
        // WebApplicationException already carries and always get the GENERIC_ERROR code. This
        // branch never logs, whatever the status.
        if (exception instanceof final WebApplicationException webApplicationExceptionEx) {
            webApplicationException = webApplicationExceptionEx;

            details = correlationId != null
                    ? Map.of("correlation-id", correlationId)
                    : Map.of();

            return Response.status(webApplicationException.getResponse().getStatus())
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(new CatalogErrorResponse(new CatalogError(CatalogErrorCode.GENERIC_ERROR.getCode(),
                            webApplicationException.getMessage(),
                            details)))
                    .build();
        }

        // A JSON body that fails to parse becomes a CatalogBadRequestException with the same
        // message and cause. It then follows the CatalogException path below instead of being
        // wrapped as an internal error.
        newExceptionEx = (exception instanceof final JsonParsingException jsonParsingException)
                ? new CatalogBadRequestException(jsonParsingException.getMessage(), jsonParsingException.getCause())
                : exception;

        // Any other non-catalog exception, for example an IllegalStateException from a resource,
        // is wrapped as an internal server error that keeps the original as its cause.
        catalogException = (newExceptionEx instanceof final CatalogException catalogExceptionEx)
                ? catalogExceptionEx
                : new CatalogInternalServerErrorException(newExceptionEx.getMessage(), newExceptionEx);
        // The correlation id is put into this copy, not into the map returned by getDetails. A
        // detail already named correlation-id is overwritten.
        details = new HashMap<>(catalogException.getDetails());
        if (correlationId != null) {
            details.put("correlation-id", correlationId);
        }
        catalogError = new CatalogError(catalogException.getErrorCode().getCode(),
                catalogException.getOriginalMessage(),
                details);
        errorResponse = new CatalogErrorResponse(catalogError);
        httpErrorCode = toHttpErrorCode(catalogException.getErrorCode());
        // This logs the unwrapped exception rather than the internal-error wrapper, so the log
        // shows the original type and message.
        logException(newExceptionEx, correlationId, httpErrorCode);

        return Response.status(httpErrorCode.getCode())
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(errorResponse)
                .build();
    }

    /**
     * Builds an Iceberg ErrorResponse. The exception is first normalized, then translated from
     * catalog to Iceberg types, then given a status by class; anything still unknown at the end
     * becomes a 500 ServiceFailureException.
     */
    private static Response toIcebergError(final Throwable exception,
                                           final String correlationId) {
        final Throwable newException;
        HttpErrorCode httpErrorCode;
        final ErrorResponse response;
        String message;

        newException = switch (exception) {
            // Malformed JSON becomes a BadRequestException, which the status switch maps to 400.
            case final JsonParsingException jsonParsingException ->
                    new BadRequestException(jsonParsingException.getCause(), jsonParsingException.getMessage());

            case final RuntimeIOException runtimeIOException -> {
                // A missing file becomes a NotFoundException built from the
                // FileNotFoundException's own cause and message; the status switch maps it to 500,
                // not 404.
                if (runtimeIOException.getCause() instanceof final FileNotFoundException fileNotFoundException) {
                    yield new NotFoundException(fileNotFoundException.getCause(), fileNotFoundException.getMessage());
                }

                // The cause's message is appended so the client sees it. For example, "Failed to
                // open input stream" with a cause message "Connection reset" becomes "Failed to
                // open input stream (Connection reset)".
                final Throwable cause = runtimeIOException.getCause();
                if (cause != null) {
                    final String newErrorMessage =
                            String.format("%s (%s)", runtimeIOException.getMessage(), cause.getMessage());
                    yield new RuntimeIOException(runtimeIOException.getCause(), newErrorMessage);
                }
                else {
                    yield runtimeIOException;
                }
            }

            default -> exception;
        };

        final Throwable newException2;
        // Each catalog exception is rebuilt as the Iceberg exception whose class name clients
        // recognize, keeping the message and usually the cause. The switch also requires a
        // subtype's case to come before any case for its supertype.
        if (newException instanceof final CatalogException catalogException) {
            newException2 = switch (catalogException) {
                case final IcebergNamespaceAlreadyExistsException icebergNamespaceAlreadyExistsException ->
                        new AlreadyExistsException(icebergNamespaceAlreadyExistsException.getCause(),
                                icebergNamespaceAlreadyExistsException.getMessage());
                case final IcebergNamespaceDoesNotExistException icebergNamespaceDoesNotExistException ->
                        new NoSuchNamespaceException(icebergNamespaceDoesNotExistException.getCause(),
                                icebergNamespaceDoesNotExistException.getMessage());
                case final IcebergNamespaceNotEmptyException icebergNamespaceNotEmptyException ->
                        new NamespaceNotEmptyException(icebergNamespaceNotEmptyException.getCause(),
                                icebergNamespaceNotEmptyException.getMessage());
                case final IcebergObjectAlreadyExistsException icebergObjectAlreadyExistsException ->
                        new AlreadyExistsException(icebergObjectAlreadyExistsException.getCause(),
                                icebergObjectAlreadyExistsException.getMessage());
                case final IcebergObjectCommitFailedException icebergObjectCommitFailedException ->
                        new CommitFailedException(icebergObjectCommitFailedException.getCause(),
                                icebergObjectCommitFailedException.getMessage());
                // The 404 types are chosen by comparing the object type with the TABLE and VIEW
                // captions. An absent or different type falls through to ServiceFailureException
                // and therefore 500.
                case final IcebergObjectDoesNotExistException icebergObjectDoesNotExistException -> {
                    final Optional<String> objectTypeString =
                            icebergObjectDoesNotExistException.getObjectType();

                    yield objectTypeString.isPresent() &&
                            ValvaRioIcebergObjectType.TABLE.caption().equals(objectTypeString.get())
                            ? new NoSuchTableException(icebergObjectDoesNotExistException.getCause(),
                            icebergObjectDoesNotExistException.getMessage())
                            : objectTypeString.isPresent() &&
                            ValvaRioIcebergObjectType.VIEW.caption().equals(objectTypeString.get())
                            ? new NoSuchViewException(icebergObjectDoesNotExistException.getCause(),
                            icebergObjectDoesNotExistException.getMessage())
                            : new ServiceFailureException(icebergObjectDoesNotExistException.getCause(),
                            icebergObjectDoesNotExistException.getMessage());
                }

                // Authentication failures become 401 and authorization failures 403 through the
                // Iceberg types they are mapped to.
                case final CatalogAuthenticationException catalogAuthenticationException ->
                        new NotAuthorizedException(catalogAuthenticationException.getCause(),
                                catalogAuthenticationException.getMessage());

                case final CatalogAuthorizationException catalogAuthorizationException ->
                        new ForbiddenException(catalogAuthorizationException.getCause(),
                                catalogAuthorizationException.getMessage());

                case final CatalogBadRequestException catalogBadRequestException ->
                        new BadRequestException(catalogBadRequestException.getCause(),
                                catalogBadRequestException.getMessage());

                // Unsupported operations become 400 on this path, while toHttpErrorCode maps
                // UNSUPPORTED_OPERATION to 406 for catalog requests.
                case final CatalogUnsupportedOperationException catalogUnsupportedOperationException ->
                        new BadRequestException(catalogUnsupportedOperationException.getCause(),
                                catalogUnsupportedOperationException.getMessage());

                // Only the message is carried over; the cause is not passed on.
                case final CatalogPropertyConflictException catalogPropertyConflictException ->
                        new UnprocessableEntityException(catalogPropertyConflictException.getMessage());

                case final CatalogServiceUnavailableException catalogServiceUnavailableException ->
                        new ServiceUnavailableException(catalogServiceUnavailableException.getCause(),
                                catalogServiceUnavailableException.getMessage());

                // Every other CatalogException takes its cause and message, not the catalog
                // exception itself, so it drops out of the cause chain and the result is a 500.
                default ->
                        new ServiceFailureException(newException.getCause(), newException.getMessage());
            };
        }
        else {
            // Iceberg exceptions thrown directly by the code, and any other non-catalog exception,
            // go on to the status switch unchanged.
            newException2 = newException;
        }

        // The first case that matches the runtime class gives the status. NotFoundException,
        // RuntimeIOException, ServiceFailureException and RESTException all give 500, while the
        // NoSuch types give 404. A null result means no listed type matched.
        httpErrorCode = switch (newException2) {
            case final AlreadyExistsException _alreadyExistsException -> HttpErrorCode.CODE_409;
            case final BadRequestException _badRequestException -> HttpErrorCode.CODE_400;
            case final CherrypickAncestorCommitException _cherrypickAncestorCommitException -> HttpErrorCode.CODE_400;
            case final CommitFailedException _commitFailedException -> HttpErrorCode.CODE_409;
            case final CommitStateUnknownException _commitStateUnknownException -> HttpErrorCode.CODE_400;
            case final DuplicateWAPCommitException _duplicateWAPCommitException -> HttpErrorCode.CODE_400;
            case final ForbiddenException _forbiddenException -> HttpErrorCode.CODE_403;
            case final NamespaceNotEmptyException _namespaceNotEmptyException -> HttpErrorCode.CODE_400;
            case final NoSuchIcebergTableException _noSuchIcebergTableException -> HttpErrorCode.CODE_404;
            case final NoSuchNamespaceException _noSuchNamespaceException -> HttpErrorCode.CODE_404;
            case final NoSuchTableException _noSuchTableException -> HttpErrorCode.CODE_404;
            case final NoSuchViewException _noSuchViewException -> HttpErrorCode.CODE_404;
            case final NotAuthorizedException _notAuthorizedException -> HttpErrorCode.CODE_401;
            case final NotFoundException _notFoundException -> HttpErrorCode.CODE_500;
            case final RuntimeIOException _runtimeIOException -> HttpErrorCode.CODE_500;
            case final ServiceFailureException _serviceFailureException -> HttpErrorCode.CODE_500;
            case final ServiceUnavailableException _serviceUnavailableException -> HttpErrorCode.CODE_503;
            case final UnprocessableEntityException _unprocessableEntityException -> HttpErrorCode.CODE_422;
            case final ValidationException _validationException -> HttpErrorCode.CODE_400;
            case final CleanableFailure _cleanableFailure -> HttpErrorCode.CODE_400;
            case final RESTException ignored -> HttpErrorCode.CODE_500;
            default -> null;
        };

        final Throwable newException3;
        // Unknown types are wrapped in ServiceFailureException with the original as cause, so the
        // response type is one Iceberg clients understand. A null message becomes "Unexpected
        // exception".
        if (httpErrorCode == null) {
            newException3 = new ServiceFailureException(newException2,
                    newException2.getMessage() != null ? newException2.getMessage() : "Unexpected exception");
            httpErrorCode = HttpErrorCode.CODE_500;
        }
        else {
            newException3 = newException2;
        }

        // Logging happens after the fallback, so unknown exceptions, now 500, are always logged.
        logException(newException3, correlationId, httpErrorCode);

        // With a message "Namespace does not exist: db" and correlation id "r1", the client sees
        // "Namespace does not exist: db (correlation-id r1)".
        message = newException3.getMessage();
        if (correlationId != null) {
            message += " (correlation-id " + correlationId + ")";
        }

        // The body names the exception class by its simple name, which Iceberg clients match on, and
        // carries its stack trace.
        response = ErrorResponse.builder()
                .withMessage(message)
                .withType(newException3.getClass().getSimpleName())
                .responseCode(httpErrorCode.getCode())
                .withStackTrace(newException3)
                .build();

        // response.code() holds the same value as httpErrorCode.getCode(), so the HTTP status and
        // the body's code always agree.
        return Response.status(response.code())
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(response)
                .build();
    }

    /**
     * Maps every catalog error code to an HTTP status. The switch has no default, so a new
     * CatalogErrorCode constant needs a case here. "Doesn't exist" codes give 404, "already
     * exists" codes give 409, and "in use", "stopping" and "check error" codes give 422.
     */
    private static HttpErrorCode toHttpErrorCode(final CatalogErrorCode catalogErrorCode) {
        final HttpErrorCode code;

        code = switch (catalogErrorCode) {
            case GENERIC_ERROR -> HttpErrorCode.CODE_500;
            case INTERNAL_SERVER_ERROR -> HttpErrorCode.CODE_500;
            case BAD_REQUEST -> HttpErrorCode.CODE_400;
            case AUTHENTICATION_ERROR -> HttpErrorCode.CODE_401;
            case AUTHORIZATION_ERROR -> HttpErrorCode.CODE_403;
            case UNSUPPORTED_OPERATION -> HttpErrorCode.CODE_406;
            case UNPROCESSABLE_ENTITY -> HttpErrorCode.CODE_422;
            case SERVICE_UNAVAILABLE -> HttpErrorCode.CODE_503;
            case CLIENT_ERROR -> null;
            case PRINCIPAL_DOESNT_EXIST -> HttpErrorCode.CODE_404;
            case PRINCIPAL_ALREADY_EXISTS -> HttpErrorCode.CODE_409;
            case ACCESS_TOKEN_DOESNT_EXIST -> HttpErrorCode.CODE_404;
            case RECURSIVE_ROLE_GRANT -> HttpErrorCode.CODE_409;
            case PRINCIPAL_IN_USE_EXCEPTION -> HttpErrorCode.CODE_409;
            case ROLE_DOESNT_EXIST -> HttpErrorCode.CODE_404;
            case ROLE_ALREADY_GRANTED -> HttpErrorCode.CODE_409;
            case ROLE_NOT_GRANTED -> HttpErrorCode.CODE_422;
            case FILE_SYSTEM_DOESNT_EXIST -> HttpErrorCode.CODE_404;
            case FILE_SYSTEM_ALREADY_EXISTS -> HttpErrorCode.CODE_409;
            case FILE_SYSTEM_IN_USE -> HttpErrorCode.CODE_422;
            case FILE_SYSTEM_STOPPING -> HttpErrorCode.CODE_422;
            case FILE_SYSTEM_CHECK_ERROR -> HttpErrorCode.CODE_422;
            case ICEBERG_CATALOG_DOESNT_EXIST -> HttpErrorCode.CODE_404;
            case ICEBERG_CATALOG_ALREADY_EXISTS -> HttpErrorCode.CODE_409;
            case ICEBERG_CATALOG_IN_USE -> HttpErrorCode.CODE_422;
            case ICEBERG_CATALOG_CHECK_ERROR -> HttpErrorCode.CODE_422;
            case ICEBERG_NAMESPACE_DOESNT_EXIST -> HttpErrorCode.CODE_404;
            case ICEBERG_NAMESPACE_ALREADY_EXISTS -> HttpErrorCode.CODE_409;
            case ICEBERG_NAMESPACE_NOT_EMPTY -> HttpErrorCode.CODE_422;
            case ICEBERG_OBJECT_DOESNT_EXIST -> HttpErrorCode.CODE_404;
            case ICEBERG_OBJECT_ALREADY_EXISTS -> HttpErrorCode.CODE_409;
            case ICEBERG_OBJECT_COMMIT_FAILED -> HttpErrorCode.CODE_409;
            case MAINTENANCE_OPERATION_DOESNT_EXIST -> HttpErrorCode.CODE_404;
            case MAINTENANCE_JOB_DOESNT_EXIST -> HttpErrorCode.CODE_404;
            case MAINTENANCE_JOB_ALREADY_EXIST -> HttpErrorCode.CODE_409;
            case COMPUTE_ENGINE_DOESNT_EXIST -> HttpErrorCode.CODE_404;
            case COMPUTE_ENGINE_ALREADY_EXISTS -> HttpErrorCode.CODE_409;
            case COMPUTE_ENGINE_STOPPING -> HttpErrorCode.CODE_422;
            case COMPUTE_ENGINE_CHECK_ERROR -> HttpErrorCode.CODE_422;
            case OBJECT_GROUP_DOESNT_EXIST -> HttpErrorCode.CODE_404;
            case OBJECT_GROUP_ALREADY_EXISTS -> HttpErrorCode.CODE_409;
            case OBJECT_GROUP_IN_USE -> HttpErrorCode.CODE_422;
            case OBJECT_GROUP_ITEM_DOESNT_EXIST -> HttpErrorCode.CODE_404;
            case OBJECT_GROUP_ITEM_ALREADY_EXISTS -> HttpErrorCode.CODE_409;
            case SECURITY_PROVIDER_DOESNT_EXIST -> HttpErrorCode.CODE_404;
            case SECURITY_PROVIDER_ALREADY_EXISTS -> HttpErrorCode.CODE_409;
            case SECURITY_PROVIDER_IN_USE -> HttpErrorCode.CODE_422;
            case SECURITY_PROVIDER_STOPPING -> HttpErrorCode.CODE_422;
            case SECURITY_PROVIDER_CHECK_ERROR -> HttpErrorCode.CODE_422;
            case EVENT_LISTENER_DOESNT_EXIST -> HttpErrorCode.CODE_404;
            case EVENT_LISTENER_ALREADY_EXISTS -> HttpErrorCode.CODE_409;
            case MAINTENANCE_POLICY_DOESNT_EXIST -> HttpErrorCode.CODE_404;
            case MAINTENANCE_POLICY_ALREADY_EXIST -> HttpErrorCode.CODE_409;
            case MAINTENANCE_POLICY_RULE_DOESNT_EXIST -> HttpErrorCode.CODE_404;
            case MAINTENANCE_POLICY_EVALUATION_LOG_ITEM_DOESNT_EXIST -> HttpErrorCode.CODE_404;
        };

        // CLIENT_ERROR, the only case that maps to null, ends up as 500 here.
        return code != null ? code : HttpErrorCode.CODE_500;
    }

    /**
     * Only 500 responses are logged, at warn level with the stack trace. With correlation id "r1"
     * and message "boom" the log line is "(correlation-id r1) boom". Client errors such as 400 or
     * 404 are not logged here.
     */
    private static void logException(final Throwable exception,
                                     final String correlationId,
                                     final HttpErrorCode httpErrorCode) {
        if (httpErrorCode == HttpErrorCode.CODE_500) {
            String message;

            message = correlationId != null
                    ? "(correlation-id " + correlationId + ") "
                    : "";
            message += exception.getMessage();

            logger.warn(exception, message);
        }
    }
}
