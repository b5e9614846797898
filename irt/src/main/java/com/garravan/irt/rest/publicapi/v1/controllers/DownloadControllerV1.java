/*
 * Public v1 download endpoint. It checks the download authority and then passes the id, the
 * encoding flag and the raw servlet response to the internal DownloadController, which produces
 * the response body.
 */
package com.garravan.irt.rest.publicapi.v1.controllers;

import com.garravan.irt.rest.DownloadController;

import io.swagger.v3.oas.annotations.Parameter;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v1/download")
public class DownloadControllerV1 {

    private static final Logger log = LoggerFactory.getLogger(DownloadControllerV1.class);

    /**
     * Internal controller that does all the work. This class adds only the public path and the
     * authority check.
     */
    private final DownloadController downloadController;

    public DownloadControllerV1(final DownloadController downloadController) {
        this.downloadController = downloadController;
    }

    /**
     * The encoding flag is optional. When the query parameter is absent, Spring binds the
     * primitive as false, so the plain payload is the default.
     */
    @PreAuthorize("hasAuthority('download')")
    @GetMapping(value = "/{id}", produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    public void download(
        @Parameter(description = "It can be one of the following: payload id, message id, test run result id, tracked object id")
        @PathVariable("id") String id,
        @Parameter(description = "Download encoded version on payload (applicable only for message payloads)")
        @RequestParam(value = "downloadEncodedPayload", required = false) boolean downloadEncodedPayload,
        HttpServletResponse httpServletResponse
    ) throws IOException {
        // An IOException raised while producing the response is passed on to Spring and is not
        // handled here.
        downloadController.download(id, downloadEncodedPayload, httpServletResponse);
    }

}
