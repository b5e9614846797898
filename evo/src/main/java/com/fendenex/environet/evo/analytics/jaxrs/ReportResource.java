package com.fendenex.environet.evo.analytics.jaxrs;

import com.fendenex.environet.evo.FileStore;
import com.fendenex.environet.evo.analytics.jaxrs.dto.ReportDto;
import com.fendenex.environet.evo.analytics.jaxrs.dto.ReportletContainerDto;
import com.fendenex.environet.evo.analytics.jaxrs.dto.ReportletDto;
import com.fendenex.environet.evo.analytics.svc.ReportService;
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
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.springframework.stereotype.Controller;

@Controller
@Path("/{v: v\\d+}/reports")
public class ReportResource {
    private final ReportService svc;
    /**
     * Self links point at getReport, so renaming that method breaks link building for every
     * endpoint here.
     */
    private final RestLinkBuilder restLinkBuilder = new RestLinkBuilder(getClass(), "getReport");

    public ReportResource(ReportService svc) {
        this.svc = svc;
    }

    /**
     * RESTful call to get a list of report definitions.
     * @return QueryResult the report definitions matching the query parameters
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public QueryResult<ReportDto> getReports(@Context UriInfo uriInfo) {
        // Query parameters are flattened to one value per name, so a repeated parameter
        // contributes only one of its values.
        Query query = QueryBuilder.buildFromRequestParameters(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));
        QueryResult<ReportDto> queryResult = svc.getReports(query);

        // This builder is never used; the self links below come from restLinkBuilder instead.
        UriBuilder uriBuilder = uriInfo.getAbsolutePathBuilder();
        uriBuilder.path(getClass(), "getReport");

        // Links are added to the returned DTOs themselves, so each entry in the result gains
        // reportlet links and a self link.
        for (ReportDto reportDto : queryResult.getResults()) {
            addReportletLinks(reportDto, uriInfo);
            reportDto.addLink(restLinkBuilder.getLink(uriInfo, reportDto.getId()));
        }

        return queryResult;
    }

    /**
     * RESTful call to store a report definition and return a copy with its ID set.
     * @param reportDto report definition to be created.
     * @return a copy of the stored report definition with an ID set.
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createReport(@Valid ReportDto reportDto, @Context UriInfo uriInfo) {
        // The null check covers an empty request body, which @Valid does not reject.
        if (reportDto == null) {
            throw new InvalidParameterException(MessageKeys.REPORT_NULL_DEFINITION);
        }

        ReportDto createdReportDto = svc.createReport(reportDto);

        addReportletLinks(createdReportDto, uriInfo);

        // The self link serves both as the body's link and as the Location header of the 201
        // response.
        LinkDto selfLinkDto = restLinkBuilder.getLink(uriInfo, createdReportDto.getId());
        createdReportDto.addLink(selfLinkDto);

        return Response.created(URI.create(selfLinkDto.getHref())).entity(createdReportDto).build();
    }

    /**
     * RESTful call to get a report definition by ID.
     * @param id ID of the report to be retrieved.
     * @return ReportDto the report definition.
     */
    @GET
    @Path("/{report-id}")
    @Produces(MediaType.APPLICATION_JSON)
    public ReportDto getReport(@PathParam("report-id") String id, @Context UriInfo uriInfo) {
        // A missing report is reported as not found here, whereas updateReport reports the same
        // case as an invalid parameter.
        ReportDto reportDto = svc.getReport(id);
        if (reportDto == null) {
            throw new EntityNotFoundException("A report with the ID '" + id + "' was not found.");
        }
        addReportletLinks(reportDto, uriInfo);
        reportDto.addLink(restLinkBuilder.getLink(uriInfo, reportDto.getId()));

        return reportDto;
    }

    /**
     * RESTful call to return a generated PDF version of a report as a binary file.
     * @param id ID of the report for which the PDF version is requested.
     * @return Response containing the PDF file contents as an attachment.
     */
    @GET
    @Path("/{report-id}/pdf")
    @Produces("application/pdf")
    public Response getReportPdf(@PathParam("report-id") String id) {
        // The report is loaded first so an unknown ID fails before any PDF is generated, and so
        // its title can name the file.
        ReportDto reportDto = svc.getReport(id);
        if (reportDto == null) {
            throw new EntityNotFoundException("A report with the ID '" + id + "' was not found.");
        }
        byte[] file = svc.getReportPdf(id);
        // The title becomes the attachment name with a "pdf" extension; "report" is passed for use
        // when the title cannot serve.
        String fileName = FileStore.getSafeUniqueFileName(reportDto.getTitle(), "pdf", "report");
        return Response.ok(file).header("Content-Disposition", "attachment; filename=" + fileName).build();
    }

    /**
     * RESTful call to return a generated XLSX version of a report as a binary file.
     * @param id ID of the report for which the XLSX version is requested.
     * @return Response containing the XLSX file contents as an attachment.
     */
    @GET
    @Path("/{report-id}/xls")
    @Produces("application/vnd.ms-excel")
    public Response getReportXls(@PathParam("report-id") String id) {
        // Same lookup as the PDF endpoint: fail on an unknown ID before generating, and reuse the
        // title for the file name.
        ReportDto reportDto = svc.getReport(id);
        if (reportDto == null) {
            throw new EntityNotFoundException("A report with the ID '" + id + "' was not found.");
        }
        byte[] file = svc.getReportXls(id);
        String fileName = FileStore.getSafeUniqueFileName(reportDto.getTitle(), "xlsx", "report");
        return Response.ok(file).header("Content-Disposition", "attachment; filename=" + fileName).build();
    }

    /**
     * RESTful call to generate and return a preview version of a report as a PDF binary stream.
     * This is a non-persisted preview-only operation.
     *
     * @param reportDto The report definition to be previewed as an output stream.
     * @return StreamingOutput the PDF contents of the report.
     */
    @POST
    @Path("/preview/pdf")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces("application/pdf")
    public StreamingOutput previewReportPdf(@Valid ReportDto reportDto, @Context UriInfo uriInfo) {
        if (reportDto == null) {
            throw new InvalidParameterException(MessageKeys.REPORT_NULL_DEFINITION);
        }

        // The whole PDF is generated before streaming starts, so generation errors surface before
        // any bytes are written.
        final byte[] file = svc.getReportPdfPreview(reportDto);

        // Writes the generated bytes to the response stream.
        return new StreamingOutput() {
            @Override
            public void write(OutputStream output) {
                try {
                    output.write(file);
                }
                catch (Exception e) {
                    // Write failures are wrapped so JAX-RS turns them into an error response
                    // rather than an unchecked I/O failure.
                    throw new WebApplicationException("An error occurred during PDF transmission", e);
                }
            }
        };
    }

    /**
     * RESTful call to generate and return a preview version of a report as an XLSX binary stream.
     * This is a non-persisted preview-only operation.
     *
     * @param reportDto The report definition to be previewed as an output stream.
     * @return StreamingOutput the XLSX contents of the report.
     */
    @POST
    @Path("/preview/xls")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces("application/vnd.ms-excel")
    public StreamingOutput previewReportXls(@Valid ReportDto reportDto, @Context UriInfo uriInfo) {
        if (reportDto == null) {
            throw new InvalidParameterException(MessageKeys.REPORT_NULL_DEFINITION);
        }

        // As with the PDF preview, the full XLSX is built in memory before streaming; nothing is
        // stored.
        final byte[] file = svc.getReportXlsPreview(reportDto);

        // Writes the generated bytes to the response stream.
        return new StreamingOutput() {
            @Override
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
     * RESTful call to update a report definition.
     * @param id ID of the report to be updated.
     * @param reportDto report definition to be updated.
     * @return ReportDto the updated report definition. If the report id is not recognized, an InvalidParameterException will be thrown.
     */
    @PUT
    @Path("/{report-id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public ReportDto updateReport(@PathParam("report-id") String id, @Valid ReportDto reportDto, @Context UriInfo uriInfo) {
        // Order matters: an unknown ID is reported before a missing body or an ID mismatch is
        // checked.
        ReportDto existingReport = svc.getReport(id);

        if (existingReport == null) {
            throw new InvalidParameterException(MessageKeys.REPORT_ID_NOT_FOUND, id);
        }
        if (reportDto == null) {
            throw new InvalidParameterException(MessageKeys.REPORT_NULL_DEFINITION);
        }
        // The body ID must equal the path ID so a PUT to one URL cannot overwrite a different
        // report.
        if (!id.equals(reportDto.getId())) {
            throw new InvalidParameterException(MessageKeys.GENERAL_ENTITY_URL_ID_MISMATCH);
        }

        svc.updateReport(reportDto);

        // Just return the updated report.
        ReportDto updatedReportDto = svc.getReport(id);
        addReportletLinks(updatedReportDto, uriInfo);
        updatedReportDto.addLink(restLinkBuilder.getLink(uriInfo, updatedReportDto.getId()));

        return updatedReportDto;
    }

    /**
     * RESTful call to delete the reports matching the query parameters.
     */
    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    public BatchResultDto deleteReports(@Context UriInfo uriInfo) {
        // Unlike listing, deletion ignores paging, so every report matching the filters is
        // deleted, not just one page.
        Query query = QueryBuilder.buildFromRequestParametersNoPaging(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));
        return svc.deleteReports(query);
    }

    /**
     * RESTful call to delete a report.
     * @param id the ID of the report to be deleted.
     */
    @DELETE
    @Path("/{report-id}")
    public void deleteReport(@PathParam("report-id") String id) {
        // The existence check makes deleting an unknown ID a not-found error instead of a silent
        // no-op.
        ReportDto reportDto = svc.getReport(id);
        if (reportDto == null) {
            throw new EntityNotFoundException("A report with the ID '" + id + "' was not found.");
        }
        svc.deleteReport(id);
    }

    /**
     * Reports with a null container list, and containers without a reportlet, are skipped rather
     * than failing.
     */
    private void addReportletLinks(ReportDto reportDto, @Context UriInfo uriInfo) {
        if (reportDto.getReportletContainers() != null) {
            for (ReportletContainerDto rc : reportDto.getReportletContainers()) {
                ReportletDto reportletDto = rc.getReportlet();
                if (reportletDto != null) {
                    ReportletResource.setReportletLinks(reportletDto, uriInfo);
                }
            }
        }
    }
}
