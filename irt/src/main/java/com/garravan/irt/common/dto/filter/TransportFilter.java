/*
 * Holds transport search criteria and converts them into query-ready form. Free-text fields are
 * rewritten by the inherited wrapping helper, and partial status, platform and type names become
 * enum lists. The active and valid strings become Booleans. wrapTransportParams first resolves
 * importedBy against a user map and then runs wrapParams.
 */
package com.garravan.irt.common.dto.filter;

import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TransportStatus;
import com.garravan.irt.common.model.enumeration.TransportType;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.Getter;
import lombok.Setter;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Getter
@Setter
public class TransportFilter extends AbstractFilter {

    private static final Logger log = LoggerFactory.getLogger(TransportFilter.class);

    private String technicalTransportId;

    private String status;
    /**
     * wrapParams derives this from status and overwrites any list set earlier; it is null when
     * status is blank.
     */
    private List<TransportStatus> transportStatuses;

    private List<Platform> platforms;

    private String technicalTicketIdOrName;

    private List<String> ticketIds;

    private String landscapeName;

    private String importedBy;

    private String platform;

    private String name;

    private String externalId;

    private String batchId;

    private String transportType;
    private List<TransportType> transportTypes;

    /**
     * Raw text that wrapParams converts into active, so a value set directly on active is
     * replaced.
     */
    private String activeStr;

    private String validStr;

    private Boolean valid;

    private Boolean active;

    private static final List<String> POSSIBLE_COLUMN_NAMES = Arrays.asList(
        "TECHNICAL_TRANSPORT_ID",
        "STATUS",
        "NAME",
        "LANDSCAPE_NAME",
        "IMPORTED_BY",
        "PLATFORM",
        "EXTERNAL_ID",
        "BATCH_ID",
        "TRANSPORT_TYPE",
        "ACTIVE",
        "VALID",
        "CREATION_DATE"
    );

    public TransportFilter(String organizationId) {
        super(organizationId);
    }

    public void wrapParams() {
        technicalTransportId = wrapParamForLikeStatementWithIgnoringNullAndEmptyString(technicalTransportId);
        // A blank status, platform or transport type yields null rather than an empty list.
        transportStatuses = StringUtils.isBlank(status) ? null : TransportStatus.filterTransportStatusesByPartialName(status);
        technicalTicketIdOrName = wrapParamForLikeStatementWithIgnoringNullAndEmptyString(technicalTicketIdOrName);
        landscapeName = wrapParamForLikeStatementWithIgnoringNullAndEmptyString(landscapeName);
        importedBy = wrapParamForLikeStatementWithIgnoringNullAndEmptyString(importedBy);
        platforms = StringUtils.isBlank(platform) ? null : Platform.filterPlatformsByPartialName(platform);
        name = wrapParamForLikeStatementWithIgnoringNullAndEmptyString(name);
        externalId = wrapParamForLikeStatementWithIgnoringNullAndEmptyString(externalId);
        batchId = wrapParamForLikeStatementWithIgnoringNullAndEmptyString(batchId);
        transportTypes = StringUtils.isBlank(transportType) ? null : TransportType.filterTransportTypesByPartialName(transportType);
        active = convertStringToBoolean(activeStr);
        valid = convertStringToBoolean(validStr);
    }

    /**
     * importedBy must be matched against user names while it is still raw, before wrapParams
     * rewrites it.
     */
    public void wrapTransportParams(Map<String, String> userTechnicalIdToUserName) {
        setImportedByUsingPartialName(userTechnicalIdToUserName);
        wrapParams();
    }

    /**
     * Takes the first entry, in the map's iteration order, whose user name or technical id
     * contains importedBy, matching case-sensitively. It replaces importedBy with that id passed
     * through the wrapping helper; for example, "adm" matches an entry "U01" to "admin user". With
     * no match, importedBy keeps its raw value. A null map throws.
     */
    public void setImportedByUsingPartialName(Map<String, String> userTechnicalIdToUserName) {
        Optional<String> importedByOpt = Optional.ofNullable(importedBy);
        // A null or empty importedBy leaves the field unchanged and the map unread.
        if (!importedByOpt.isPresent() || StringUtils.isEmpty(importedByOpt.get())) {
            return;
        }

        userTechnicalIdToUserName.entrySet().stream()
            .filter(userTechnicalIdToUserNameEntry -> userTechnicalIdToUserNameEntry.getValue().contains(importedByOpt.get())
                || userTechnicalIdToUserNameEntry.getKey().contains(importedByOpt.get()))
            .findFirst()
            .ifPresent(entry -> importedBy = wrapParamForLikeStatementWithIgnoringNullAndEmptyString(entry.getKey()));
    }

    @Override
    public List<String> getPossibleColumnNames() {
        return POSSIBLE_COLUMN_NAMES;
    }

}
