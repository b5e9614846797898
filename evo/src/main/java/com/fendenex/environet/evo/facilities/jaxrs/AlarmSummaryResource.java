package com.fendenex.environet.evo.facilities.jaxrs;

import com.fendenex.environet.evo.facilities.jaxrs.dto.AlarmSummaryDto;
import com.fendenex.environet.evo.facilities.svc.AlarmSummaryService;
import com.fendenex.environet.evo.jaxrs.EntityNotFoundException;
import com.fendenex.environet.evo.jaxrs.RestLinkBuilder;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryBuilder;
import com.fendenex.environet.evo.query.QueryResult;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriInfo;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Controller;

/**
 * JAX-RS Resource class for Alarm Summaries.
 */

@Controller
@Path("{v:v[1-9]*}/alarm-summaries")
@AllArgsConstructor
public class AlarmSummaryResource {

    private final AlarmSummaryService alarmSummaryService;
    /**
     * Every summary link points at getAlarmSummary on this class, so renaming that method breaks
     * link building.
     */
    private final RestLinkBuilder restLinkBuilder = new RestLinkBuilder(getClass(), "getAlarmSummary");

    /**
     * Looks up the alarm summaries information based on the
     * specified filters
     *
     * @return Result to send back to the caller
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public QueryResult<AlarmSummaryDto> getAlarmSummaries(@Context UriInfo uriInfo) {
        // Each query parameter contributes a single value to the filter map.
        Query query =
                QueryBuilder.buildFromRequestParameters(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));
        QueryResult<AlarmSummaryDto> alarmSummariesQueryResult = alarmSummaryService.getAlarmSummaries(query);
        // Links are added per result after the service returns, so an empty result gets none and
        // the list is returned as is.
        for (AlarmSummaryDto alarmSummaryDto : alarmSummariesQueryResult.getResults()) {
            // The summary's category ID is the key for its link, matching the path parameter of
            // getAlarmSummary.
            alarmSummaryDto.addLink(restLinkBuilder.getLink(uriInfo, alarmSummaryDto.getCategoryId()));
        }

        return alarmSummariesQueryResult;
    }

    /**
     * Looks up a specific alarm summary based on its alarm summary category ID.
     *
     * @param alarmSummaryCatId The alarm summary category ID used for the lookup
     * @param uriInfo   The URI information for the request
     * @return Result to send back to the caller
     */
    @GET
    @Path("/{alarm-summary-cat-id : .+}")
    @Produces({MediaType.APPLICATION_JSON})
    public AlarmSummaryDto getAlarmSummary(@PathParam("alarm-summary-cat-id") String alarmSummaryCatId,
                                         @Context UriInfo uriInfo) {
        // The path pattern accepts any non-empty text, slashes included, and passes it unchanged
        // to the service.
        AlarmSummaryDto alarmSummary = alarmSummaryService.getAlarmSummary(alarmSummaryCatId);
        // A null from the service is reported to the caller as not found.
        if (alarmSummary == null) {
            throw new EntityNotFoundException(
                    "An alarm summary with the ID '" + alarmSummaryCatId + "' was not found.");
        }
        // The link is built from the returned category ID rather than the requested text.
        alarmSummary.addLink(restLinkBuilder.getLink(uriInfo, alarmSummary.getCategoryId()));
        return alarmSummary;
    }

}
