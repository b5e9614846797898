package com.garravan.irt.common.facade;

/**
 * Declares one builder that returns report bytes for a testing template, with an
 * isSummaryReportNeeded flag.
 */
public interface TestingTemplateReportGenerationServiceFacade {

    byte[] buildExcelReport(
        String testingTemplateId,
        String organizationId,
        boolean isSummaryReportNeeded
    );
}
