/*
 * Exposes REST endpoints under /api/naming-convention-rules that read, upload, download as CSV and
 * delete the naming-convention rules of one agent. Every handler takes the agent id from the
 * request but gets the organization id from UserServiceFacade, so each service call is scoped to
 * the caller's organization rather than to a client-supplied value. Upload, both downloads and
 * cleanup require one of two roles through @Secured, while the read endpoint carries no such
 * check. The handlers keep no state of their own and pass all work to the injected services and
 * facades.
 */
package com.garravan.irt.devops.namingvalidation.controller;

import com.garravan.irt.common.facade.AgentServiceFacade;
import com.garravan.irt.common.facade.UserServiceFacade;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.devops.namingvalidation.dto.ExistingNamingConventionRulesResponse;
import com.garravan.irt.devops.namingvalidation.dto.NamingConventionRulesResponse;
import com.garravan.irt.devops.namingvalidation.service.NamingConventionRulesCleanupService;
import com.garravan.irt.devops.namingvalidation.service.NamingConventionRulesRetrieverService;
import com.garravan.irt.devops.namingvalidation.service.NamingConventionRulesService;
import com.garravan.irt.rest.dto.ResponseDto;
import com.opencsv.exceptions.CsvException;
import com.opencsv.exceptions.CsvValidationException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ExecutionException;

import javax.servlet.http.HttpServletResponse;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.io.IOUtils;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import static com.garravan.irt.devops.namingvalidation.constants.NamingConventionRulesConstants.CONTENT_DISPOSITION;
import static com.garravan.irt.devops.namingvalidation.constants.NamingConventionRulesConstants.CONTENT_TYPE_CSV;

@Slf4j
@RestController
@RequestMapping("/api/naming-convention-rules")
@RequiredArgsConstructor
public class NamingConventionRulesController {

    private final NamingConventionRulesService namingConventionRulesService;
    private final UserServiceFacade userServiceFacade;
    private final NamingConventionRulesCleanupService namingConventionRulesCleanupService;
    private final NamingConventionRulesRetrieverService namingConventionRulesRetrieverService;
    private final AgentServiceFacade agentServiceFacade;


    @GetMapping(
        value = "/retrieve-existing"
    )
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto retrieveExistingNamingConventionRules(
        @RequestParam String agentId
    ) {
        log.debug("GET /retrieve-existing {} --start", agentId);
        // Passed as false to the retriever; the download handlers pass the same false flag when
        // looking up the agent.
        boolean batchMode = false;
        ExistingNamingConventionRulesResponse existingNamingConventionRulesResponse = namingConventionRulesRetrieverService.getExistingNamingConventionRules(
            agentId,
            userServiceFacade.retrieveOrganizationId(),
            batchMode
        );
        log.debug("GET /retrieve-existing {} ---finish", agentId);
        // The service result goes back unchanged as the data payload of a ResponseDto.
        return ResponseDto.create()
            .data(existingNamingConventionRulesResponse);
    }


    /**
     * Expects a multipart/form-data request whose file part is named namingConventionRulesFile;
     * the checked CSV, IO and concurrency exceptions thrown by the service are not caught here and
     * propagate to Spring's exception handling.
     */
    @PostMapping(consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTAgentManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto uploadNamingConventionRules(
        @RequestPart(value = "namingConventionRulesFile") MultipartFile namingConventionRulesFile,
        @RequestParam String agentId
    ) throws IOException, CsvException, ExecutionException, InterruptedException {
        log.debug("POST /api/naming-convention-rules/upload --start");
        NamingConventionRulesResponse namingConventionRulesResponse = namingConventionRulesService.upload(
            namingConventionRulesFile,
            userServiceFacade.retrieveOrganizationId(),
            agentId
        );
        log.debug("POST /api/naming-convention-rules/upload --finish");
        return ResponseDto.create().data(namingConventionRulesResponse);
    }


    @PostMapping(value = "/download-sample")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTAgentManager"})
    @ResponseStatus(HttpStatus.OK)
    public void downloadSample(HttpServletResponse httpServletResponse, @RequestParam String agentId) throws IOException {
        log.debug("POST /api/naming-convention-rules/download-sample --start");
        // Content type and Content-disposition must be set before the body is written, because
        // once the servlet response is committed its headers can no longer change.
        httpServletResponse.setContentType(CONTENT_TYPE_CSV);
        boolean batchMode = false;
        Agent agent = agentServiceFacade.getById(agentId, userServiceFacade.retrieveOrganizationId(), batchMode);
        // The download name is the agent's system id plus -sample.csv, so the agent must be loaded
        // before this header is set.
        httpServletResponse.setHeader(CONTENT_DISPOSITION, "attachment; filename=" + agent.getSystemId() + "-sample.csv");
        IOUtils.write(namingConventionRulesService.createNamingConventionRulesSample(agent), httpServletResponse.getOutputStream());
        // Fetches the response stream again and flushes it, so the written CSV bytes are sent
        // before the handler returns.
        OutputStream outputStream = httpServletResponse.getOutputStream();
        outputStream.flush();
        log.debug("POST /api/naming-convention-rules/download-sample --finish");
    }

    /**
     * Handles the response the same way as downloadSample, but the body is the agent's current
     * rules rather than a template, and the file name ends in -naming-convention-rules.csv.
     */
    @PostMapping(value = "/download-existing-rules-file")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTAgentManager"})
    @ResponseStatus(HttpStatus.OK)
    public void downloadExistingRulesFile(HttpServletResponse httpServletResponse, @RequestParam String agentId) throws IOException, CsvValidationException {
        log.debug("POST /api/naming-convention-rules/download-existing-rules-file --start");
        boolean batchMode = false;
        // Unlike downloadSample, the agent is looked up before the content type is set, so a
        // failed lookup leaves the response headers untouched.
        Agent agent = agentServiceFacade.getById(agentId, userServiceFacade.retrieveOrganizationId(), batchMode);
        httpServletResponse.setContentType(CONTENT_TYPE_CSV);
        httpServletResponse.setHeader(CONTENT_DISPOSITION, "attachment; filename=" + agent.getSystemId() + "-naming-convention-rules.csv");
        // batchMode false is passed to the file builder as well as to the agent lookup.
        IOUtils.write(namingConventionRulesService.createExistingRulesFile(agent, batchMode), httpServletResponse.getOutputStream());
        OutputStream outputStream = httpServletResponse.getOutputStream();
        outputStream.flush();
        log.debug("POST /api/naming-convention-rules/download-existing-rules-file --finish");
    }

    @DeleteMapping(
        value = "/cleanup"
    )
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTAgentManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto cleanupExistingNamingConventionRules(
        @RequestParam String agentId
    ) {
        log.debug("Delete /cleanup {} --start", agentId);
        // Returns nothing; if the service does not throw, the handler replies with a fixed success
        // message and no data payload.
        namingConventionRulesCleanupService.cleanupNamingConventionRulesOperation(
            agentId,
            userServiceFacade.retrieveOrganizationId()
        );
        log.debug("Delete /cleanup {} --finish", agentId);
        return ResponseDto.create()
            .message("Clean up was successfully done");
    }
}
