/*
 * Exposes one POST endpoint that fetches mock data for a test step. The controller turns the
 * textual split and multicast indexes into integers and hands every parameter to
 * CpiTestingMockService. It returns the service's ResponseEntity unchanged, logging the raw
 * request before the call and a summary after it.
 */
package com.garravan.irt.rest;

import com.garravan.irt.service.CpiTestingMockService;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/api/cpi-testing-mock-data")
public class CpiTestingMockController {

    private static final Logger log = LoggerFactory.getLogger(CpiTestingMockController.class);

    private final CpiTestingMockService cpiTestingMockService;

    /**
     * The returned ResponseEntity is built entirely by the service, so its status and body come
     * from there. A missing ignore-branch-id binds to false, because the parameter is an optional
     * primitive boolean. A missing split-index or correlation-id is rejected by Spring before the
     * method runs.
     */
    @PostMapping(path = "/step/{stepId}")
    @ResponseStatus(HttpStatus.OK)
    public ResponseEntity findMockDataForTesting(@PathVariable("stepId") String stepId,
                                                @RequestParam("split-index") String splitIndex,
                                                @RequestParam(value = "multicast-index", required = false) String multicastIndex,
                                                @RequestParam(value = "garravan-split-index", required = false) String garravanSplitIndex,
                                                @RequestParam(value = "garravan-multicast-index", required = false) String garravanMulticastIndex,
                                                @RequestParam("correlation-id") String correlationId,
                                                @RequestParam(value = "ignore-branch-id", required = false) boolean ignoreBranchId) {
        // Logs every parameter exactly as received, before any parsing, so a value that later
        // fails to convert still shows up in the log.
        log.info(
            "POST /api/cpi-testing-mock-data/step/{}?split-index={}&multicast-index={}&garravan-split-index={}&garravan-multicast-index={}&correlation-id={}&ignore-branch-id={}",
            stepId,
            splitIndex,
            multicastIndex,
            garravanSplitIndex,
            garravanMulticastIndex,
            correlationId,
            ignoreBranchId
        );

        // split-index is mandatory but can still arrive empty, and an empty string leaves
        // splitIndexInt null. For example, "3" becomes 3 and "" stays null. A non-numeric value
        // makes parseInt throw NumberFormatException, which ends the method before the service is
        // called.
        Integer splitIndexInt = null;
        if (StringUtils.isNotEmpty(splitIndex)) {
            splitIndexInt = Integer.parseInt(splitIndex);
        }

        // multicast-index is optional, so it stays null when absent or empty; only the numeric
        // indexes are parsed, while the garravan-prefixed indexes are passed through as strings.
        Integer multicastIndexInt = null;
        if (StringUtils.isNotEmpty(multicastIndex)) {
            multicastIndexInt = Integer.parseInt(multicastIndex);
        }
        // The correlation id and both garravan indexes are forwarded untouched, and indexes that
        // were absent reach the service as null.
        ResponseEntity<String> mockDataForTesting = cpiTestingMockService.findMockDataForTesting(
            stepId,
            splitIndexInt,
            multicastIndexInt,
            garravanSplitIndex,
            garravanMulticastIndex,
            correlationId,
            ignoreBranchId
        );

        // Reached only when the service returned without throwing, whatever status its response
        // carries. It logs the original strings rather than the parsed integers.
        log.info("Mock data for step {}, split-index={}, multicast-index={}, garravan-split-index={}, garravan-multicast-index={}, correlation-id {} was found.",
            stepId, splitIndex, multicastIndex, garravanSplitIndex, garravanMulticastIndex, correlationId);

        return mockDataForTesting;
    }

    /**
     * This is the only constructor, so Spring injects the service through it.
     */
    public CpiTestingMockController(final CpiTestingMockService cpiTestingMockService) {
        this.cpiTestingMockService = cpiTestingMockService;
    }
}
