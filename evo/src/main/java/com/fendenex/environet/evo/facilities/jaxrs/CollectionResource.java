package com.fendenex.environet.evo.facilities.jaxrs;

import com.fendenex.environet.evo.facilities.jaxrs.dto.CollectionDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.FormulaTestResultDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.facilities.svc.CollectionService;
import com.fendenex.environet.evo.facilities.svc.PointType;
import com.fendenex.environet.evo.jaxrs.EntityNotFoundException;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.RestLinkBuilder;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryBuilder;
import com.fendenex.environet.evo.query.QueryResult;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PATCH;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Controller;

/**
 * JAX-RS Resource class for Collections.
 * Currently only contains the disabled methods for {@link CollectionDto}
 * and the {@link PointDto} inputs and outputs of {@link CollectionDto}
 */
@Controller
@Path("/{v: v\\d+}" + "/collections")
@AllArgsConstructor
public class CollectionResource {

    private final CollectionService collectionService;

    /**
     * Point links point at PointResource.getPoint, not this class, so that method's name and path
     * must stay in step with this builder.
     */
    private final RestLinkBuilder pointRestLinkBuilder =
            new RestLinkBuilder(PointResource.class, "getPoint");

    /**
     * Creates a new {@link CollectionDto}
     *
     * @return Result to send back to the caller
     */
    @POST
    @Consumes({javax.ws.rs.core.MediaType.APPLICATION_JSON})
    @Produces({javax.ws.rs.core.MediaType.APPLICATION_JSON})
    public Response createCollection() {
        // The create, read, update and delete endpoints for a collection always answer 501 with a
        // plain-text body, whatever the request holds.
        return Response.status(Response.Status.NOT_IMPLEMENTED).entity("Not implemented")
                .type(javax.ws.rs.core.MediaType.TEXT_PLAIN).build();
    }

    /**
     * Looks up a specific {@link CollectionDto} based on its unique ID.
     *
     * @return Result to send back to the caller
     */
    @GET
    @Path("/{collection-id}")
    @Produces({javax.ws.rs.core.MediaType.APPLICATION_JSON})
    public Response getCollection() {
        return Response.status(Response.Status.NOT_IMPLEMENTED).entity("Not implemented")
                .type(javax.ws.rs.core.MediaType.TEXT_PLAIN).build();
    }

    /**
     * Updates an existing collection based on its unique ID.
     *
     * @return Result to send back to the caller
     */
    @PUT
    @Path("/{collection-id}")
    @Consumes({javax.ws.rs.core.MediaType.APPLICATION_JSON})
    @Produces({javax.ws.rs.core.MediaType.APPLICATION_JSON})
    public Response updateCollection(@Context UriInfo uriInfo) {
        return Response.status(Response.Status.NOT_IMPLEMENTED).entity("Not implemented")
                .type(javax.ws.rs.core.MediaType.TEXT_PLAIN).build();
    }

    /**
     * Deletes a {@link CollectionDto} based on its unique ID.
     *
     * @return Result to send back to the caller
     */
    @DELETE
    @Path("/{collection-id}")
    public Response deleteCollection() {
        return Response.status(Response.Status.NOT_IMPLEMENTED).entity("Not implemented")
                .type(javax.ws.rs.core.MediaType.TEXT_PLAIN).build();
    }

    /**
     * Associates a list of {@link PointDto}s to a {@link CollectionDto} based on its unique ID.
     *
     * @param collectionId is the unique ID of the Collection
     */
    @PATCH
    @Consumes({javax.ws.rs.core.MediaType.APPLICATION_JSON})
    @Path("/{collection-id}")
    public void addInputPointAssociations(@PathParam("collection-id") String collectionId,
                                          CollectionDto collection, @Context UriInfo uriInfo) {
        // Existence is checked first, so an unknown collection gives not found even if the body is
        // also missing or mismatched.
        if (!collectionService.collectionExists(collectionId)) {
            throw new EntityNotFoundException(
                    "A collection with the ID '" + collectionId + "' was not found.");
        }
        // A PATCH without a body reaches here as null and is rejected before its ID is read.
        if (collection == null) {
            throw new InvalidParameterException(MessageKeys.COLLECTION_NULL_DEFINITION);
        }
        // The body's ID must equal the path ID exactly; a body with a null ID fails this check.
        if (!collectionId.equals(collection.getId())) {
            throw new InvalidParameterException(MessageKeys.GENERAL_ENTITY_URL_ID_MISMATCH);
        }
        // Only the body is passed on, so after the checks above the association uses the body's
        // ID.
        collectionService.addInputPointAssociations(collection);
    }

    /**
     * Test a formula on a collection with an optional collection inputs.
     *
     * @param collectionId The collection to use
     * @param formula      The formula to test
     * @param type         The type of point the formula represents
     * @param precision    The precision, for analog points
     * @return The result of the calculation
     */
    @GET
    @Path("/{collection-id}/test-formula")
    @Produces({javax.ws.rs.core.MediaType.APPLICATION_JSON})
    public FormulaTestResultDto testCollectionFormula(@PathParam("collection-id") String collectionId, @QueryParam("pointId") String pointId,
                                                      @QueryParam("formula") String formula, @QueryParam("type") PointType type, @QueryParam("precision") Integer precision) {
        // Point ID, formula, type and precision are optional query parameters and reach the
        // service as null when absent; whether the collection exists is left to the service.
        return collectionService.testCollectionFormula(collectionId, pointId, formula, type, precision);
    }

    /**
     * Looks up the inputs and outputs for a specific collection
     *
     * @return Result to send back to the caller
     */

    @GET
    @Path("/{collection-id}/points")
    @Produces({javax.ws.rs.core.MediaType.APPLICATION_JSON})
    public QueryResult<PointDto> getInputsAndOutputs(@PathParam("collection-id") String collectionId, @Context UriInfo uriInfo) {
        // Unlike getInputPoints, existence is not checked here, so the outcome for an unknown
        // collection depends on the service.
        Query collectionPointQuery = QueryBuilder
                .buildFromRequestParameters(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));
        QueryResult<PointDto> collectionPointQueryResult =
                collectionService.getInputAndOutputPoints(collectionId, collectionPointQuery);
        // Each returned point gets a link to its own point resource, keyed by the point ID.
        for (PointDto collectionPoint : collectionPointQueryResult.getResults()) {
            collectionPoint.addLink(pointRestLinkBuilder.getLink(uriInfo, collectionPoint.getId()));
        }
        return collectionPointQueryResult;
    }

    /**
     * Looks up the inputs for a specific collection
     *
     * @return Result to send back to the caller
     */

    @GET
    @Path("/{collection-id}/input-points")
    @Produces({javax.ws.rs.core.MediaType.APPLICATION_JSON})
    public QueryResult<PointDto> getInputPoints(@PathParam("collection-id") String collectionId,
                                                @Context UriInfo uriInfo) {
        // Checked before the query is built, so an unknown collection yields not found instead of
        // an empty page.
        if (!collectionService.collectionExists(collectionId)) {
            throw new EntityNotFoundException(
                    "A collection with the ID '" + collectionId + "' was not found.");
        }
        // The filters are the request's query parameters, one value each, with paging applied.
        Query inputPointQuery = QueryBuilder
                .buildFromRequestParameters(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));
        QueryResult<PointDto> inputPointQueryResult =
                collectionService.getInputPoints(collectionId, inputPointQuery);
        for (PointDto inputPoint : inputPointQueryResult.getResults()) {
            inputPoint.addLink(pointRestLinkBuilder.getLink(uriInfo, inputPoint.getId()));
        }
        return inputPointQueryResult;
    }

    /**
     * Removes all {@link PointDto}s input associations from the {@link CollectionDto}
     *
     * @param collectionId The collection id.
     * @param uriInfo      Holds the query parameters containing the filters.
     * @return the result of the batch removal.
     */
    @DELETE
    @Path("/{collection-id}/input-points")
    @Produces({javax.ws.rs.core.MediaType.APPLICATION_JSON})
    public BatchResultDto removeInputPointAssociations(@PathParam("collection-id") String collectionId,
                                                       @Context UriInfo uriInfo) {
        // Built without paging, so the filters cover every matching input association, not only
        // one page.
        Query inputPointQuery = QueryBuilder
                .buildFromRequestParametersNoPaging(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));
        return collectionService.removeInputPointAssociations(collectionId, inputPointQuery);
    }

    /**
     * Removes a {@link PointDto}s input association from the {@link CollectionDto}
     *
     * @param collectionId The collection id.
     * @param inputPointId The collection input point id to be removed.
     */
    @DELETE
    @Path("/{collection-id}/input-points/{input-point-id}")
    public void removeInputPointAssociation(@PathParam("collection-id") String collectionId,
                                            @PathParam("input-point-id") String inputPointId) {

        // No existence check here; behaviour for an unknown collection or point is left to the
        // service.
        collectionService.removeInputPointAssociation(collectionId, inputPointId);
    }
}
