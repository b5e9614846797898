/*
 * HTTP endpoint that turns a posted report request into a CSV file download. It sets the CSV
 * content type and an attachment header whose file name comes from ConfigParamsReportService. It
 * then writes the result of createReport, called with the caller's organization id from
 * UserServiceFacade, straight into the response stream and flushes it. Both collaborators are set
 * once through the constructor.
 */
package com.garravan.irt.devops.landscape.configparamsreport.rest;

import com.garravan.irt.common.facade.UserServiceFacade;
import com.garravan.irt.devops.landscape.configparamsreport.dto.ConfigParamsReportCreationRequest;
import com.garravan.irt.devops.landscape.configparamsreport.service.ConfigParamsReportService;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/composite-landscape/parameters-report")
public class ConfigParamsReportController {

    private static final Logger log = LoggerFactory.getLogger(ConfigParamsReportController.class);

    public static final String CONTENT_TYPE_CSV = "text/csv";

    /**
     * Sent with the value "attachment; filename=..." so that clients save the body as a file
     * instead of displaying it.
     */
    public static final String CONTENT_DISPOSITION = "Content-disposition";

    private final ConfigParamsReportService configParamsReportService;

    private final UserServiceFacade userServiceFacade;

    /**
     * The produces value and the body are both CSV; the response header set below is what the
     * client receives.
     */
    @PostMapping(value = "/download-report", produces = CONTENT_TYPE_CSV)
    @ResponseStatus(HttpStatus.OK)
    public void downloadConfigParamsReport(@RequestBody ConfigParamsReportCreationRequest configParamsReportCreationRequest,
                                           HttpServletResponse httpServletResponse) throws IOException {

        log.debug("POST /api/composite-landscape/parameters-report/download-report, Request body: {}", configParamsReportCreationRequest);
        // Fixed to false, so this endpoint always asks the service for the non-batch form of the
        // report.
        boolean batchMode = false;
        httpServletResponse.setContentType(CONTENT_TYPE_CSV);
        // Headers are set before any body bytes are written, because a response that is already
        // committed can no longer take new headers.
        httpServletResponse.setHeader(CONTENT_DISPOSITION, String.format("attachment; filename=%s", configParamsReportService.createCsvFileName()));

        // The organization id is looked up on each request and passed to the service together with
        // the request body.
        IOUtils.write(
            configParamsReportService.createReport(configParamsReportCreationRequest, userServiceFacade.retrieveOrganizationId(), batchMode),
            httpServletResponse.getOutputStream()
        );

        OutputStream outputStream = httpServletResponse.getOutputStream();
        // Pushes any buffered bytes out before the method returns; getOutputStream gives back the
        // same stream that was written to above.
        outputStream.flush();
    }

    /**
     * Constructor injection makes both collaborators final, so they are set exactly once.
     */
    public ConfigParamsReportController(
        final ConfigParamsReportService configParamsReportService,
        final UserServiceFacade userServiceFacade
    ) {
        this.configParamsReportService = configParamsReportService;
        this.userServiceFacade = userServiceFacade;
    }
}
