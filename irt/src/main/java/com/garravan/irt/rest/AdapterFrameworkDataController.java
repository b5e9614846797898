/*
 * Exposes three POST endpoints under /api/adapter-framework-data that read adapter framework data,
 * message monitoring logs and message versions for the caller's organization. Each handler logs
 * the request body and asks UserService for the current organization id. It passes that id with
 * the request to AdapterFrameworkDataBrowserService and wraps the returned list in a ResponseDto.
 */
package com.garravan.irt.rest;

import com.garravan.irt.common.dto.adapterframeworkdatabrowser.MessageVersion;
import com.garravan.irt.common.dto.adaptermessagemonitor.MessageMonitoringLog;
import com.garravan.irt.common.dto.request.GetAdapterFrameworkDataListRequest;
import com.garravan.irt.common.dto.request.GetMessageMonitoringLogsRequest;
import com.garravan.irt.common.dto.request.GetMessageVersionsRequest;
import com.garravan.irt.pro.adaptermessagemonitor.dto.AdapterFrameworkIrtData;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.service.UserService;
import com.garravan.irt.service.webpagescraping.AdapterFrameworkDataBrowserService;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping("/api/adapter-framework-data")
@AllArgsConstructor
public class AdapterFrameworkDataController {

    /**
     * Both services are set through the Lombok-generated constructor, and the controller keeps no
     * other state between requests.
     */
    private final AdapterFrameworkDataBrowserService adapterFrameworkDataBrowserService;
    private final UserService userService;

    @PostMapping(produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getAdapterFrameworkIrtDataList(@RequestBody GetAdapterFrameworkDataListRequest request) {
        log.debug("POST /api/adapter-framework-data. Request body: {}", request);
        // The organization id given to the service is read from UserService at call time, not from
        // the request body.
        List<AdapterFrameworkIrtData> adapterFrameworkIrtDataList =
            adapterFrameworkDataBrowserService.getAdapterFrameworkIrtDataList(request, userService.retrieveOrganizationId());
        return ResponseDto.create().data(adapterFrameworkIrtDataList);
    }

    /**
     * Of the three mappings, only this one also declares consumes, so Spring rejects a request
     * whose Content-Type is not application/json before the handler runs.
     */
    @PostMapping(value = "/message-monitoring-logs",
        consumes = MediaType.APPLICATION_JSON_VALUE,
        produces = MediaType.APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getMessageMonitoringLogs(@RequestBody GetMessageMonitoringLogsRequest request) {
        log.debug("POST /api/adapter-framework-data/message-monitoring-logs. Request body: {}", request);
        List<MessageMonitoringLog> messageMonitoringLogs =
            adapterFrameworkDataBrowserService.getMessageMonitoringLogs(request, userService.retrieveOrganizationId());
        // The service's list goes into ResponseDto data as returned, and the 200 status comes from
        // @ResponseStatus.
        return ResponseDto.create().data(messageMonitoringLogs);
    }

    @PostMapping(value = "/message-versions",
        produces = MediaType.APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getMessageVersions(@RequestBody GetMessageVersionsRequest request) {
        log.debug("POST /api/adapter-framework-data/message-versions. Request body: {}", request);
        List<MessageVersion> messageVersions =
            adapterFrameworkDataBrowserService.getMessageVersions(request, userService.retrieveOrganizationId());
        // The service's list goes into ResponseDto data as returned, and the 200 status comes from
        // @ResponseStatus.
        return ResponseDto.create().data(messageVersions);
    }
}
