package com.fendenex.environet.evo.analytics.jaxrs;

import com.fendenex.environet.evo.FileStore;
import com.fendenex.environet.evo.analytics.jaxrs.dto.ReportletDataDto;
import com.fendenex.environet.evo.analytics.jaxrs.dto.ReportletDto;
import com.fendenex.environet.evo.analytics.svc.ReportletChartType;
import com.fendenex.environet.evo.analytics.svc.ReportletDataService;
import com.fendenex.environet.evo.analytics.svc.ReportletService;
import com.fendenex.environet.evo.jaxrs.EntityNotFoundException;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.RestLinkBuilder;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.jaxrs.dto.LinkDto;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryBuilder;
import com.fendenex.environet.evo.query.QueryResult;

import java.io.OutputStream;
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
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;
import javax.ws.rs.core.UriInfo;

import org.springframework.stereotype.Controller;

/**
 * JAX-RS resource for reportlet definitions under a versioned path; also serves chart data, XLSX
 * exports and chart images.
 */
@Controller
@Path("/{v: v\\d+}/reportlets")
public class ReportletResource {
    private final ReportletService svc;
    private final ReportletDataService svcData;
    /**
     * The link builders are static so that ReportResource can add reportlet links through the
     * static setReportletLinks.
     */
    private static final RestLinkBuilder reportletLinkBuilder = new RestLinkBuilder(ReportletResource.class, "getReportlet");
    /**
     * Image links target getReportletImage and carry the image relationship.
     */
    private static final RestLinkBuilder reportletImageLinkBuilder = new RestLinkBuilder(ReportletResource.class, "getReportletImage", LinkDto.Relationship.image, true);

    public ReportletResource(ReportletService svc, ReportletDataService svcData) {
        this.svc = svc;
        this.svcData = svcData;
    }

    /**
     * RESTful call to get a list of reportlet definitions, excluding quick labels.
     * @return QueryResult the reportlet definitions matching the query parameters
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public QueryResult<ReportletDto> getReportlets(@Context UriInfo uriInfo) {
        Query query = QueryBuilder.buildFromRequestParameters(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));
        // Quick labels are always excluded from listings by adding a "not equal" chart-type
        // filter, ANDed with any filters from the request.
        Query.QueryNEFilter chartTypeFilter = new Query.QueryNEFilter("chartType", ReportletChartType.QUICK_LABEL.name());
        query.addFilter(chartTypeFilter, Query.QueryGroupFilter.QueryGroupJunction.AND);
        QueryResult<ReportletDto> queryResult = svc.getReportlets(query);

        for (ReportletDto reportletDto : queryResult.getResults()) {
            setReportletLinks(reportletDto, uriInfo);
        }

        return queryResult;
    }

    @GET
    @Path("/are-used")
    @Produces(MediaType.APPLICATION_JSON)
    public Boolean areUsed(@Context UriInfo uriInfo) {
        // Paging parameters are applied here too, so the answer depends only on whether the page
        // returned is non-empty.
        Query query = QueryBuilder.buildFromRequestParameters(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));
        // Returns true when at least one reportlet matching the query is in use.
        return svc.getUsedReportlets(query).size() > 0;
    }

    /**
     * RESTful call to store a reportlet definition and return a copy with its ID set.
     * @param reportletDto reportlet definition to be created.
     * @return a copy of the stored reportlet definition with an ID set.
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createReportlet(@Valid ReportletDto reportletDto, @Context UriInfo uriInfo) {
        if (reportletDto == null) {
            throw new InvalidParameterException(MessageKeys.REPORTLET_NULL_DEFINITION);
        }

        ReportletDto createdReportletDto = svc.createReportlet(reportletDto);

        // setReportletLinks returns the self link, which becomes the Location header of the 201
        // response.
        LinkDto selfLinkDto = setReportletLinks(createdReportletDto, uriInfo);

        return Response.created(URI.create(selfLinkDto.getHref())).entity(createdReportletDto).build();
    }

    /**
     * RESTful call to get a reportlet definition by ID.
     * @param id ID of the reportlet to be retrieved.
     * @return ReportletDto the reportlet definition.
     */
    @GET
    @Path("/{reportlet-id}")
    @Produces(MediaType.APPLICATION_JSON)
    public ReportletDto getReportlet(@PathParam("reportlet-id") String id, @Context UriInfo uriInfo) {
        ReportletDto reportletDto = svc.getReportlet(id);
        if (reportletDto == null) {
            throw new EntityNotFoundException("A reportlet with the ID '" + id + "' was not found.");
        }

        setReportletLinks(reportletDto, uriInfo);

        return reportletDto;
    }

    /**
     * RESTful call to get a reportlet definition by ID and retrieve chart data using the configuration specified by the reportlet definition.
     * @param id ID of the reportlet to be retrieved.
     * @return ReportletDataDto an object containing a chart configuration and chart data.
     */
    @GET
    @Path("/{reportlet-id}/chart-data")
    @Produces(MediaType.APPLICATION_JSON)
    public ReportletDataDto getReportletData(@PathParam("reportlet-id") String id, @QueryParam("reportTitle") String reportTitle, @Context UriInfo uriInfo) {
        // The stored definition is loaded so chart data is computed from its saved configuration;
        // reportTitle may be null when not supplied.
        ReportletDto reportletDto = svc.getReportlet(id);
        if (reportletDto == null) {
            throw new EntityNotFoundException("A reportlet with the ID '" + id + "' was not found.");
        }

        return svcData.getReportletData(reportletDto, reportTitle);
    }

    @GET
    @Path("/{reportlet-id}/xls")
    @Produces("application/vnd.ms-excel")
    public Response getReportletXls(@PathParam("reportlet-id") String id) {
        ReportletDto reportletDto = svc.getReportlet(id);
        if (reportletDto == null) {
            throw new EntityNotFoundException("A reportlet with the ID '" + id + "' was not found.");
        }

        byte[] file = svc.getReportletXls(id);
        // The reportlet title names the attachment with an "xlsx" extension, passing "reportlet"
        // for use when the title cannot serve.
        String fileName = FileStore.getSafeUniqueFileName(reportletDto.getTitle(), "xlsx", "reportlet");
        return Response.ok(file).header("Content-Disposition", "attachment; filename=" + fileName).build();
    }

    /**
     * RESTful call to generate and return a preview version of a reportlet definition as JSON.
     * This is a non-persisted preview-only operation.
     *
     * @param reportletDto The reportlet definition to be previewed as a JSON object.
     * @return ReportletDataDto the chart configuration and chart data of the reportlet.
     */
    @POST
    @Path("/preview/chart-data")
    @Produces(MediaType.APPLICATION_JSON)
    public ReportletDataDto previewReportletData(@Valid ReportletDto reportletDto, @QueryParam("reportTitle") String reportTitle, @Context UriInfo uriInfo) {
        // The posted definition is used directly, so unsaved changes can be previewed without
        // persisting them.
        if (reportletDto == null) {
            throw new InvalidParameterException(MessageKeys.REPORTLET_NULL_DEFINITION);
        }

        return svcData.getReportletData(reportletDto, reportTitle);
    }

    /**
     * RESTful call to generate and return a preview version of a reportlet as an XLSX binary stream.
     * This is a non-persisted preview-only operation.
     *
     * @param reportletDto The reportlet definition to be previewed as an output stream.
     * @return StreamingOutput the XLSX contents of the reportlet.
     */
    @POST
    @Path("/preview/xls")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces("application/vnd.ms-excel")
    public StreamingOutput previewReportletXls(@Valid ReportletDto reportletDto, @Context UriInfo uriInfo) {
        if (reportletDto == null) {
            throw new InvalidParameterException(MessageKeys.REPORTLET_NULL_DEFINITION);
        }

        // The XLSX is fully built before streaming, so generation errors surface before the
        // response starts.
        final byte[] file = svc.getReportXlsPreview(reportletDto);

        // Writes the generated bytes to the response stream.
        return new StreamingOutput() {
            public void write(OutputStream output) {
                try {
                    output.write(file);
                }
                catch (Exception e) {
                    throw new WebApplicationException("An error occurred during XLSX transmission", e);
                }
            }
        };
    }

    /**
     * RESTful call to get a JPEG image of a reportlet.
     * @param reportletId ID of a reportlet
     * @return Response containing the image bytes
     */
    @GET
    @Path("/{reportlet-id}/image")
    @Produces("image/jpg")
    public Response getReportletImage(@PathParam("reportlet-id") String reportletId, @Context UriInfo uriInfo) {
        // Existence is checked first so an unknown ID gives not found rather than whatever image
        // generation does.
        ReportletDto r = svc.getReportlet(reportletId);
        if (r == null) {
            throw new EntityNotFoundException("A reportlet with the ID '" + reportletId + "' was not found.");
        }

        byte[] image = svc.getReportletImage(reportletId);

        return Response.ok(image).build();
    }

    /**
     * RESTful call to update a reportlet definition.
     * @param id ID of the reportlet to be updated.
     * @param reportletDto reportlet definition to be updated.
     * @return ReportletDto the updated reportlet definition. If the reportlet id is not recognized, an InvalidParameterException will be thrown.
     */
    @PUT
    @Path("/{reportlet-id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public ReportletDto updateReportlet(@PathParam("reportlet-id") String id, @Valid ReportletDto reportletDto, @Context UriInfo uriInfo) {
        ReportletDto existingReportlet = svc.getReportlet(id);

        if (existingReportlet == null) {
            throw new InvalidParameterException(MessageKeys.REPORTLET_ID_NOT_FOUND, id);
        }
        if (reportletDto == null) {
            throw new InvalidParameterException(MessageKeys.REPORTLET_NULL_DEFINITION);
        }
        // The body ID must equal the path ID so a PUT cannot overwrite a different reportlet.
        if (!id.equals(reportletDto.getId())) {
            throw new InvalidParameterException(MessageKeys.GENERAL_ENTITY_URL_ID_MISMATCH);
        }

        // The service's returned DTO is used as the response, so no second read is made, unlike
        // the report update.
        ReportletDto updatedReportletDto = svc.updateReportlet(reportletDto);

        // Just return the updated reportlet.
        setReportletLinks(updatedReportletDto, uriInfo);

        return updatedReportletDto;
    }

    /**
     * RESTful call to delete the reportlets matching the query parameters.
     */
    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    public BatchResultDto deleteReportlets(@Context UriInfo uriInfo) {
        // Deletion ignores paging, so every reportlet matching the filters is removed.
        Query query = QueryBuilder.buildFromRequestParametersNoPaging(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));
        return svc.deleteReportlets(query);
    }

    /**
     * RESTful call to delete a reportlet.
     * @param id the ID of the reportlet to be deleted.
     */
    @DELETE
    @Path("/{reportlet-id}")
    public void deleteReportlet(@PathParam("reportlet-id") String id) {
        ReportletDto reportletDto = svc.getReportlet(id);
        if (reportletDto == null) {
            throw new EntityNotFoundException("A reportlet with the ID '" + id + "' was not found.");
        }
        svc.deleteReportlet(id);
    }

    /**
     * Adds a self link and, for chart types that render as an image, an image link; returns the
     * self link. Package-visible for use by ReportResource.
     */
    static LinkDto setReportletLinks(ReportletDto reportletDto, UriInfo uriInfo) {
        LinkDto linkDto = reportletLinkBuilder.getLink(uriInfo, reportletDto.getId());
        reportletDto.addLink(linkDto);

        String chartType = reportletDto.getChartType();
        // Simple values, tables, user text and quick labels get no image link; a null chart type
        // also gets none, while any other type does.
        if (chartType != null && !chartType.equals(ReportletChartType.SIMPLE_VALUE.name())
            && !chartType.equals(ReportletChartType.TABLE.name())
            && !chartType.equals(ReportletChartType.USER_TEXT.name())
                && !chartType.equals(ReportletChartType.QUICK_LABEL.name())){
            reportletDto.addLink(reportletImageLinkBuilder.getLink(uriInfo, reportletDto.getId()));
        }

        return linkDto;
    }
}
