package com.fendenex.environet.evo.facilities.jaxrs;

import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.facilities.svc.PointService;
import com.fendenex.environet.evo.jaxrs.EntityNotFoundException;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.RestLinkBuilder;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.jaxrs.dto.LinkDto;
import com.fendenex.environet.evo.locale.svc.LocaleService;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryBuilder;
import com.fendenex.environet.evo.query.QueryResult;

import java.io.IOException;
import java.net.URI;

import javax.validation.Valid;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.springframework.stereotype.Controller;

/**
 * Point resource class.
 * <br>
 */
@Controller
@Path("/{v: v\\d+}/points")
public class PointResource
{
    private final PointService pointService;

    // Constants and variables to build link dto's.
    public static final String SELF_LINK_METHOD = "getPoint";
    /**
     * Self links point at getPoint, so renaming that method means changing SELF_LINK_METHOD too.
     */
    private final RestLinkBuilder restLinkBuilder = new RestLinkBuilder(this.getClass(), SELF_LINK_METHOD);

    /**
     * Create a new point definition in the system.
     * <br>
     * @param  pointDto           pointDto to create in the system.
     * @param  uriInfo            the uri details.
     * @return {@link Response}   the HTTP response to the request.
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createPoint(
            @Valid PointDto pointDto,
            @Context UriInfo uriInfo)
    {
        // Check if point dto is null.
        if (pointDto == null)
        {
            // The body may be missing even with @Valid, since a null entity is not validated.
            throw new InvalidParameterException(MessageKeys.POINT_NULL_DEFINITION);
        }

        // Create the point.
        PointDto  createdPointDto = this.pointService.createPoint(pointDto);

        // Set up the self link.
        LinkDto selfLinkDto = this.restLinkBuilder.getLink(uriInfo, createdPointDto.getId());
        createdPointDto.addLink(selfLinkDto);

        // The Location header reuses the self link's href, so the created URI and the link in the
        // body always match.
        return Response.created(URI.create(selfLinkDto.getHref())).entity(createdPointDto).build();
    }

    /**
     * Get a query result of points based on the uri query parameters.
     * @param uriInfo   the uri details.
     * @return          a query result containing a list of point dto's.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public QueryResult<PointDto> getPoints(@Context UriInfo uriInfo)
    {
        // Only one value per query parameter is kept; a repeated parameter reaches the query
        // builder as a single entry.
        Query query = QueryBuilder.buildFromRequestParameters(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));

        QueryResult<PointDto> queryResult = this.pointService.getPoints(query);

        // Add the self links
        for (PointDto pointDto : queryResult.getResults())
        {
            pointDto.addLink(this.restLinkBuilder.getLink(uriInfo, pointDto.getId()));
        }

        return queryResult;
    }

    /**
     * Get a point based on the points' ID.
     *
     * @param id        the ID of the point to find in the system.
     * @param uriInfo   the uri details.
     * @return          the given point as a dto.
     */
    @GET
    @Path("/{point-id}")
    @Produces(MediaType.APPLICATION_JSON)
    public PointDto getPoint(
            @PathParam("point-id") String id,
            @Context UriInfo uriInfo)
    {
        // The false flag is passed through unchanged to the service lookup.
        PointDto pointDto = this.pointService.getPoint(id, false);

        // If not found throw not found exception.
        if (pointDto == null)
        {
            throw new EntityNotFoundException("A point with the ID '" + id + "' was not found.");
        }

        pointDto.addLink(this.restLinkBuilder.getLink(uriInfo, pointDto.getId()));

        return pointDto;
    }

    /**
     * Get exported point CSV text
     * @param uriInfo   the uri details.
     * @return Response containing points in a CSV format.
     */
    @GET
    @Produces("text/csv")
    public Response getPointsAsCsv(@Context UriInfo uriInfo) throws IOException
    {
        // Get the query.
        Query query = QueryBuilder.buildFromRequestParameters(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));

        // Get the points.
        String csvResult = this.pointService.exportToCsv(query);

        // Create the file name.
        String filename = LocaleService.formatMessage(MessageKeys.CSV_FILENAME_POINTS) + ".csv";

        // The file name comes from a localized message and is placed in the header as it is,
        // without quotes.
        return Response.ok(csvResult).header("Content-Disposition", "attachment; filename=" + filename).build();
    }

    /**
     * Create one or more points using information from a CSV string.
     * @param csv csv string containing one or more point definitions.
     * @return batch response dto containing a list of created points and/or
     *         summary of points that were not able to be created.
     */
    @PUT
    @Consumes("text/csv")
    @Produces(MediaType.APPLICATION_JSON)
    public BatchResultDto createPointsFromCsv(String csv) throws IOException
    {
        // An empty body reaches the service as an empty string; only a null body is rejected here.
        if (csv == null)
        {
            throw new InvalidParameterException(MessageKeys.POINT_NULL_CSV);
        }

        return this.pointService.importFromCsv(csv);
    }

    /**
     * Update an existing point in the system with values from the given PointDto.
     *
     * @param id             the ID of the point to update.
     * @param updateTemplate the update template to update a point from.
     * @param uriInfo        the uri details.
     * @return               the updated point as a dto.
     */
    @PUT
    @Path("/{point-id}")
    @Produces(MediaType.APPLICATION_JSON)
    public PointDto updatePoint(
            @PathParam("point-id") String id,
            @Valid PointDto updateTemplate,
            @Context UriInfo uriInfo)
    {
        // Check if point dto is null.
        if (updateTemplate == null)
        {
            throw new InvalidParameterException(MessageKeys.POINT_NULL_DEFINITION);
        }

        // Verify the id in path is the same as in the template.
        if (!id.equals(updateTemplate.getId()))
        {
            throw new InvalidParameterException(MessageKeys.GENERAL_ENTITY_URL_ID_MISMATCH);
        }

        PointDto pointDto = this.pointService.updatePoint(updateTemplate);

        // A null from the service means no point had that ID, and it maps to a not-found response.
        if (pointDto == null)
        {
            throw new EntityNotFoundException("A point with the UUID '" + id + "' was not found.");
        }

        pointDto.addLink(this.restLinkBuilder.getLink(uriInfo, pointDto.getId()));

        return pointDto;
    }

    /**
     * Update points in the system matching the filter in the query parameters.
     * @param  pointTemplate item from the request body with the information to update the points in the system.
     * @param  uriInfo       the uri details containing the query information.
     * @return               a batch result dto with the status of the update.
     */
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    public BatchResultDto updatePoints(
            @Valid PointDto pointTemplate,
            @Context UriInfo uriInfo)
    {
        // Built without paging, so the update applies to every matching point and not only to one
        // page of them.
        Query query = QueryBuilder.buildFromRequestParametersNoPaging(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));

        return this.pointService.updatePoints(query, pointTemplate);
    }

    /**
     * Delete points from the system matching the filter in the query parameters.
     *
     * @param uriInfo  the uri details containing the query information.
     * @return         a batch result dto with the status of the delete.
     */
    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    public BatchResultDto deletePoints(@Context UriInfo uriInfo)
    {
        // Built without paging, so every matching point is deleted; with no filter parameters the
        // scope rests on what the query builder produces.
        Query query = QueryBuilder.buildFromRequestParametersNoPaging(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));

        return this.pointService.deletePoints(query);
    }

    /**
     * Delete a single point based on the id.
     * @param id the ID of the point to delete from the system.
     */
    @DELETE
    @Path("/{point-id}")
    public void deletePoint(@PathParam("point-id") String id)
    {
        this.pointService.deletePoint(id);
    }

    /**
     * Constructor for PointResource.
     * <br>
     *
     * @param pointService Spring instantiated PointsService bean.
     */
    public PointResource(PointService pointService)
    {
        // Injected through the constructor so the field can stay final.
        this.pointService = pointService;
    }
}
