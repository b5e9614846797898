/*
 * Holds one batch update request for transport configuration: the landscape and organization it
 * targets, the user doing the update, whether it is a preview, and the parsed parameters report.
 * createFromParametersCsvReport checks its inputs and then parses the raw CSV bytes, so the
 * request carries the parsed report rather than the bytes.
 */
package com.garravan.irt.devops.transport.transportconfiguration.batchupdate.dto;

import com.garravan.irt.common.util.Validator;
import com.garravan.irt.devops.transport.transportconfiguration.configparamsreport.TransportConfigurationPropertiesReportParser;
import com.garravan.irt.devops.transport.transportconfiguration.configparamsreport.dto.TransportConfigurationPropertiesReportDto;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * Lombok's toString leaves out the username and the parsed report, so a logged request shows only
 * landscapeId, previewMode and organizationId.
 */
@Getter
@ToString(exclude = {"usernameWhoPerformsUpdate", "parametersReport"})
@AllArgsConstructor
public class BatchTransportConfigurationUpdateRequest {

    private final String landscapeId;

    private final boolean previewMode;

    private final String organizationId;

    private final String usernameWhoPerformsUpdate;

    private final TransportConfigurationPropertiesReportDto parametersReport;

    public static BatchTransportConfigurationUpdateRequest createFromParametersCsvReport(byte[] parametersReport,
                                                                                         String landscapeId,
                                                                                         String organizationId,
                                                                                         String usernameWhoPerformsUpdate,
                                                                                         boolean previewMode) {
        // Inputs are checked before any parsing: the report bytes must not be null, and the
        // landscape id, organization id and username must not be blank.
        Validator.requestValidator(true)
            .requireObjectIsNotNull(parametersReport, "Parameters report must be defined")
            .requireStringIsNotBlank(landscapeId, "Landscape id must be defined")
            .requireStringIsNotBlank(organizationId, "Organization id must be defined")
            .requireStringIsNotBlank(usernameWhoPerformsUpdate, "Username who performs an update must be defined")
            .throwIfAtLeastOneErrorRegistered();

        TransportConfigurationPropertiesReportDto parsedParametersReport = TransportConfigurationPropertiesReportParser.parseTransportConfigurationPropertiesReport(parametersReport);
        // The Lombok constructor takes the fields in declaration order, so previewMode goes second
        // here even though it comes last in the factory's parameter list.
        return new BatchTransportConfigurationUpdateRequest(landscapeId, previewMode, organizationId, usernameWhoPerformsUpdate, parsedParametersReport);
    }
}
