/*
 * Exposes the REST endpoints under /api/cpi-message-statistics and delegates all work to
 * MplStatisticsService. Each handler logs its call and fixes batch mode to false. Every endpoint
 * except config creation also looks up the organization id through UserServiceFacade before
 * calling the service. Results come back wrapped in ResponseDto, either as data or as a success
 * message; the CSV endpoint instead writes the report straight to the servlet response. The
 * controller keeps no state beyond its two injected collaborators.
 */
package com.garravan.irt.cpimessagestatistics.rest;

import com.garravan.irt.common.facade.UserServiceFacade;
import com.garravan.irt.cpimessagestatistics.dto.MplStatisticsConfigReqDto;
import com.garravan.irt.cpimessagestatistics.dto.MplStatisticsRequestDto;
import com.garravan.irt.cpimessagestatistics.service.MplStatisticsService;
import com.garravan.irt.rest.dto.ResponseDto;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/cpi-message-statistics")
public class MplStatisticsController {

    private static final Logger log = LoggerFactory.getLogger(MplStatisticsController.class);

    /**
     * Both collaborators are final and set once by the constructor, which Spring uses for
     * injection because it is the only one.
     */
    private final MplStatisticsService mplStatisticsService;
    private final UserServiceFacade userServiceFacade;

    @PostMapping
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto createCpiReportOverview(@RequestBody MplStatisticsRequestDto mplStatisticsRequestDto) {
        // The body is logged through the Lombok-generated toString of the request DTO.
        log.info("POST /api/cpi-message-statistics {}", mplStatisticsRequestDto);
        // Interactive calls pass false for batch mode; the same literal is repeated in every
        // handler below.
        boolean batchMode = false;
        // The organization comes from the facade, not from the request body, and is handed to the
        // service alongside the body.
        String organizationId = userServiceFacade.retrieveOrganizationId();
        return ResponseDto.create().data(mplStatisticsService.createMessageProcessingLogsStatisticsOverview(mplStatisticsRequestDto, organizationId, batchMode));
    }

    @PostMapping(value = "/csv-creation")
    @ResponseStatus(HttpStatus.OK)
    public void createCsvReport(HttpServletResponse httpServletResponse,
                                @RequestBody MplStatisticsRequestDto mplStatisticsRequestDto) throws IOException {
        log.info("POST /api/cpi-message-statistics/csv-creation {}", mplStatisticsRequestDto);
        boolean batchMode = false;
        String organizationId = userServiceFacade.retrieveOrganizationId();
        // Content type and the download header are set before the body is written, since writing
        // can commit the response and headers set afterwards would be ignored.
        httpServletResponse.setContentType("text/csv");
        // The service chooses the file name, which goes unquoted into the attachment header.
        httpServletResponse.setHeader("Content-disposition", String.format("attachment; filename=%s", mplStatisticsService.createCsvFileName()));
        IOUtils.write(mplStatisticsService.createCsvReport(mplStatisticsRequestDto, organizationId, batchMode), httpServletResponse.getOutputStream());
        // Fetching the stream again returns the same servlet output stream, so this flush pushes
        // out whatever the write left buffered.
        OutputStream outputStream = httpServletResponse.getOutputStream();
        outputStream.flush();
    }

    @GetMapping(value = "/filter/{agentId}")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getTimestampsFilter(@PathVariable String agentId) {
        log.info("GET /api/cpi-message-statistics/filter/{}", agentId);
        boolean batchMode = false;
        String organizationId = userServiceFacade.retrieveOrganizationId();
        // The agent id from the path is passed along with the organization, and whatever the
        // service returns becomes the response data.
        return ResponseDto.create().data(mplStatisticsService.getTimestampsFilter(agentId, organizationId, batchMode));
    }

    @GetMapping(value = "/mpl-stats-config/{agentId}")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getMplStatisticsConfig(@PathVariable String agentId) {
        log.info("GET /api/cpi-message-statistics/mpl-stats-config/{}", agentId);
        boolean batchMode = false;
        String organizationId = userServiceFacade.retrieveOrganizationId();
        return ResponseDto.create().data(mplStatisticsService.getMplStatisticsConfig(agentId, organizationId, batchMode));
    }

    @PutMapping(value = "/mpl-stats-config/{agentId}")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto updateEnabledStatisticsConfig(@PathVariable String agentId, @RequestBody MplStatisticsConfigReqDto mplStatisticsConfigReqDto) {
        log.info("PUT /api/cpi-message-statistics/mpl-stats-config/{} Request body: {}", agentId, mplStatisticsConfigReqDto);
        boolean batchMode = false;
        String organizationId = userServiceFacade.retrieveOrganizationId();
        // Only the enabled flag is read from the body; nothing the service returns is sent back,
        // and the reply is a fixed message.
        mplStatisticsService.updateEnabledStatisticsConfig(mplStatisticsConfigReqDto.isEnabled(), agentId, organizationId, batchMode);
        return ResponseDto.create().message(String.format("mpl stats config successfully updated for agent %s", agentId));
    }

    @PostMapping(value = "/mpl-stats-config/{agentId}")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto createMplStatisticsConfig(@PathVariable String agentId) {
        log.info("POST /api/cpi-message-statistics/mpl-stats-config/{}", agentId);
        boolean batchMode = false;
        // Unlike the other handlers, no organization id is looked up here; the service gets only
        // the agent id and the batch flag.
        mplStatisticsService.createStatisticsConfig(agentId, batchMode);
        return ResponseDto.create().message(String.format("mpl stats config successfully created for agent %s", agentId));
    }

    public MplStatisticsController(final MplStatisticsService mplStatisticsService,
                                   final UserServiceFacade userServiceFacade) {
        this.mplStatisticsService = mplStatisticsService;
        this.userServiceFacade = userServiceFacade;
    }
}
