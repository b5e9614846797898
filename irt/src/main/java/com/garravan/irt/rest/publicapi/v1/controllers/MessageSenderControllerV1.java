/*
 * Exposes three POST endpoints under /api/v1/message-sender that take an uploaded payload and pass
 * it to MessageSenderService together with the caller's organization id. Each returns the
 * per-message results as a downloadable CSV report. Sending reads the multipart part as a stream.
 * Both check endpoints hand the service the whole payload as a byte array: one reads it from a
 * multipart part, the other from a raw text/plain body. Each handler builds its report with
 * MessageSenderCsvReportBuilder and sets a Content-Disposition header naming a timestamped file.
 * All three require the 'send-messages' authority.
 */
package com.garravan.irt.rest.publicapi.v1.controllers;

import com.garravan.irt.service.CsvReportService;
import com.garravan.irt.service.UserService;
import com.garravan.irt.service.messagesender.MessageSenderCsvReportBuilder;
import com.garravan.irt.service.messagesender.MessageSenderService;
import com.garravan.irt.service.messagesender.dto.CheckMessageResult;
import com.garravan.irt.service.messagesender.dto.SendMessageResult;

import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/api/v1/message-sender")
public class MessageSenderControllerV1 {

    private static final Logger log = LoggerFactory.getLogger(MessageSenderControllerV1.class);

    private MessageSenderService messageSenderService;
    private UserService userService;

    @PreAuthorize("hasAuthority('send-messages')")
    @PostMapping(
        path = "/send-messages",
        consumes = {MediaType.MULTIPART_FORM_DATA_VALUE},
        produces = {"application/octet-stream"}
    )
    @ResponseStatus(HttpStatus.OK)
    public byte[] sendMessages(
        @RequestPart(value = "requestPayload") MultipartFile requestMultipartFile,
        HttpServletResponse httpServletResponse
    ) throws Exception {
        // The organization id is looked up through UserService rather than taken from the uploaded
        // payload.
        List<SendMessageResult> sendMessageResults = messageSenderService.sendMessages(
            requestMultipartFile.getInputStream(),
            userService.retrieveOrganizationId()
        );

        // The report is built completely in memory before any header is set, so an exception from
        // the service or the builder propagates before an attachment header is written.
        byte[] sendMessageResultsReport = MessageSenderCsvReportBuilder.buildCsvReportForSendMessageResults(sendMessageResults);

        String headerKey = "Content-Disposition";
        // The filename embeds the current time formatted by CsvReportService.STANDARD_DATE_FORMAT,
        // so each download is named after the moment it was produced.
        String headerValue = String.format("attachment; filename=\"send-message-results-%s.csv\"", CsvReportService.STANDARD_DATE_FORMAT.format(new Date()));
        // The header has to be set before returning, because Spring writes the returned bytes as
        // the response body after the method returns, and headers can no longer change once the
        // body is committed.
        httpServletResponse.setHeader(headerKey, headerValue);

        return sendMessageResultsReport;
    }

    @PreAuthorize("hasAuthority('send-messages')")
    @PostMapping(
        path = "/check-messages",
        consumes = {MediaType.MULTIPART_FORM_DATA_VALUE},
        produces = {"application/octet-stream"}
    )
    @ResponseStatus(HttpStatus.OK)
    public byte[] checkMessages(
        @RequestPart(value = "requestPayload") MultipartFile requestMultipartFile,
        HttpServletResponse httpServletResponse
    ) throws Exception {
        // Unlike sendMessages, the part is read fully into memory with getBytes, which gives the
        // same byte[] form the raw endpoint receives, so both check endpoints call the same
        // service method.
        List<CheckMessageResult> checkMessageResults = messageSenderService.checkMessages(
            requestMultipartFile.getBytes(),
            userService.retrieveOrganizationId()
        );

        byte[] checkMessageResultReport = MessageSenderCsvReportBuilder.buildCsvReportForCheckMessageResults(checkMessageResults);

        String headerKey = "Content-Disposition";
        String headerValue = String.format("attachment; filename=\"check-message-results-%s.csv\"", CsvReportService.STANDARD_DATE_FORMAT.format(new Date()));
        httpServletResponse.setHeader(headerKey, headerValue);

        return checkMessageResultReport;
    }

    /**
     * Overloads checkMessages under the same Java name; Spring tells the two apart by path and
     * content type, and here a plain-text body is bound straight to a byte array instead of a
     * multipart part.
     */
    @PreAuthorize("hasAuthority('send-messages')")
    @PostMapping(
        path = "/check-messages-raw",
        consumes = {"text/plain"},
        produces = {"application/octet-stream"}
    )
    @ResponseStatus(HttpStatus.OK)
    public byte[] checkMessages(
        @RequestBody byte[] csvPayload,
        HttpServletResponse httpServletResponse
    ) throws Exception {
        List<CheckMessageResult> checkMessageResults = messageSenderService.checkMessages(
            csvPayload,
            userService.retrieveOrganizationId()
        );

        byte[] checkMessageResultReport = MessageSenderCsvReportBuilder.buildCsvReportForCheckMessageResults(checkMessageResults);

        String headerKey = "Content-Disposition";
        String headerValue = String.format("attachment; filename=\"check-message-results-%s.csv\"", CsvReportService.STANDARD_DATE_FORMAT.format(new Date()));
        httpServletResponse.setHeader(headerKey, headerValue);

        return checkMessageResultReport;
    }

    /**
     * Sole constructor, through which Spring injects both services.
     */
    public MessageSenderControllerV1(
        MessageSenderService messageSenderService,
        UserService userService
    ) {
        this.messageSenderService = messageSenderService;
        this.userService = userService;
    }
}
