/*
 * Response body carrying a single token string for downloading a test run report. The constructor
 * or the setter sets it, the getter returns it, and toString prints it in plain text.
 */
package com.garravan.irt.rest.publicapi.v1.dto.testrun;

import io.swagger.v3.oas.annotations.media.Schema;

public class GenerateTokenToDownloadTestRunReportResponseV1 {

    @Schema(
        requiredMode = Schema.RequiredMode.REQUIRED,
        description = "This token should be used in /api/v1/test-run/report/{token}/download and it will be valid for only one request"
    )
    private String token;

    public String getToken() {
        return token;
    }

    public void setToken(final String token) {
        this.token = token;
    }

    /**
     * This is the only constructor, so every instance starts with the given token, which may be
     * null.
     */
    public GenerateTokenToDownloadTestRunReportResponseV1(final String token) {
        this.token = token;
    }

    @Override
    public String toString() {
        return "GenerateTokenToDownloadTestRunReportResponseV1(token=" + this.getToken() + ")";
    }
}
