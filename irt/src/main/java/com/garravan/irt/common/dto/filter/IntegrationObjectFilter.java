/*
 * Carries the criteria, paging and sort order for a query over integration objects of two
 * platforms, PRO and CPI, along with the column names each platform may be sorted by. Callers fill
 * the raw text fields through a constructor or the Lombok setters, then call wrapParams, which
 * trims some of them, turns four text flags into Booleans, resolves enum lists from partial names
 * and rewrites text fields through inherited LIKE helpers.
 * eraseRedundantSortsAndAddDefaultSortsIfNecessary cuts the inherited sortEntities down to one
 * platform's columns and appends ascending defaults. initMappedSapUserNames collects the SAP user
 * names whose mapped name contains deployedBy.
 */
package com.garravan.irt.common.dto.filter;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.commons.Utils;
import com.garravan.irt.common.model.enumeration.AdapterType;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.dao.exception.ApplicationDaoException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Getter
@Setter
@ToString(callSuper = true)
public class IntegrationObjectFilter extends AbstractFilter {

    private static final Logger log = LoggerFactory.getLogger(IntegrationObjectFilter.class);

    /**
     * Sort columns accepted for the PRO platform; any sort on a column outside this list is
     * dropped by eraseRedundantSortsAndAddDefaultSortsIfNecessary.
     */
    private static final List<String> POSSIBLE_COLUMN_NAMES_FOR_PRO_SYSTEM = Arrays.asList(
        "SYSTEM_ID",
        "OBJECT_TYPE",
        "DELETED",
        "SENDER_PARTY",
        "SENDER_COMPONENT",
        "INT_NAME",
        "INT_NS",
        "REC_PARTY",
        "REC_COMPONENT",
        "LAST_SYNC_DATE",
        "PROCESSING_TYPE_SHORT_NAME",
        "SENDER_CHANNEL_ADAPTER_TYPE",
        "SENDER_CHANNEL_MESSAGE_PROTOCOL",
        "HAS_IRT_MODULES",
        "HAS_VALIDATION_ERRORS",
        "HAS_VALIDATION_WARNINGS",
        "RECORDING_REQUESTS_COUNT",
        "AGENT_TEST_CASES_COUNT",
        "LINKED_TEST_CASES_COUNT"
    );

    /**
     * Sort columns accepted for the CPI platform. SYSTEM_ID, OBJECT_TYPE, DELETED, LAST_SYNC_DATE
     * and the three count columns also appear in the PRO list.
     */
    private static final List<String> POSSIBLE_COLUMN_NAMES_FOR_CPI_SYSTEM = Arrays.asList(
        "SYSTEM_ID",
        "OBJECT_TYPE",
        "DELETED",
        "PACKAGE_NAME",
        "TECHNICAL_NAME",
        "DISPLAYED_NAME",
        "VERSION",
        "DEPLOYED_BY",
        "STATUS",
        "DEPLOYED",
        "DEPLOYMENT_DATE",
        "LAST_SYNC_DATE",
        "RECORDING_REQUESTS_COUNT",
        "AGENT_TEST_CASES_COUNT",
        "LINKED_TEST_CASES_COUNT"
    );

    private String agentId;
    private Platform platform;
    private Boolean deleted;
    private Boolean excludeVirtualAgents;
    private Boolean excludeNotSecuredAgents;
    // start common filter params
    private String agentSystemId;
    private String objectTypeShortTitle;
    private String senderParty;
    private String senderComponent;
    private String interfaceName;
    private String interfaceNamespace;
    private String receiverParty;
    private String receiverComponent;

    private String processingTypeShortName;
    private String senderChannelAdapterTypeName;
    private String senderChannelMessageProtocol;

    /**
     * The three flags here and deployedString are the raw text; wrapParams trims them and derives
     * the matching Boolean fields from them.
     */
    private String hasIrtModulesString;
    private String hasValidationErrorsString;
    private String hasValidationWarningsString;
    // end common filter params

    // start CPI filter params
    private String intPackageDisplayedName;
    private String technicalName;
    private String displayedName;
    private String version;
    private String deployedBy;
    private String status;
    private String deployedString;
    // end CPI filter params

    // start filter params with list type
    private List<IntegrationObjectType> objectTypes;
    private List<AdapterType> senderChannelAdapterTypes;
    // end filter params with list type

    // start converted filter params
    private Boolean hasIrtModules;
    private Boolean hasValidationErrors;
    private Boolean hasValidationWarnings;
    private Boolean deployed;
    /**
     * Jackson skips this field, so it is never read from or written to JSON; it starts empty and
     * is filled by initMappedSapUserNames.
     */
    @JsonIgnore
    private List<String> mappedSapUserNames = new ArrayList<>();
    // end converted filter params

    public IntegrationObjectFilter(String organizationId, String agentId) {
        super(organizationId);
        this.agentId = agentId;
    }

    /**
     * wrapParams recomputes senderChannelAdapterTypes and the four Boolean fields from their text
     * counterparts, so values passed here for them are replaced once it runs.
     */
    public IntegrationObjectFilter(String organizationId,
                                   List<SortEntity> sortEntities,
                                   int countOfObjectsOnPage,
                                   int countOfSkippedObjects,
                                   String agentId,
                                   Platform platform,
                                   Boolean deleted,
                                   Boolean excludeVirtualAgents,
                                   Boolean excludeNotSecuredAgents,
                                   String agentSystemId,
                                   String objectTypeShortTitle,
                                   String senderParty,
                                   String senderComponent,
                                   String interfaceName,
                                   String interfaceNamespace,
                                   String receiverParty,
                                   String receiverComponent,
                                   String processingTypeShortName,
                                   String senderChannelAdapterTypeName,
                                   String senderChannelMessageProtocol,
                                   String hasIrtModulesString,
                                   String hasValidationErrorsString,
                                   String hasValidationWarningsString,
                                   String intPackageDisplayedName,
                                   String technicalName,
                                   String displayedName,
                                   String version,
                                   String deployedBy,
                                   String status,
                                   String deployedString,
                                   List<IntegrationObjectType> objectTypes,
                                   List<AdapterType> senderChannelAdapterTypes,
                                   Boolean hasIrtModules,
                                   Boolean hasValidationErrors,
                                   Boolean hasValidationWarnings,
                                   Boolean deployed) {
        super(
            organizationId,
            sortEntities,
            countOfObjectsOnPage,
            countOfSkippedObjects
        );
        this.agentId = agentId;
        this.platform = platform;
        this.deleted = deleted;
        this.excludeVirtualAgents = excludeVirtualAgents;
        this.excludeNotSecuredAgents = excludeNotSecuredAgents;
        // start common filter params
        this.agentSystemId = agentSystemId;
        this.objectTypeShortTitle = objectTypeShortTitle;
        this.senderParty = senderParty;
        this.senderComponent = senderComponent;
        this.interfaceName = interfaceName;
        this.interfaceNamespace = interfaceNamespace;
        this.receiverParty = receiverParty;
        this.receiverComponent = receiverComponent;

        this.processingTypeShortName = processingTypeShortName;
        this.senderChannelAdapterTypeName = senderChannelAdapterTypeName;
        this.senderChannelMessageProtocol = senderChannelMessageProtocol;

        this.hasIrtModulesString = hasIrtModulesString;
        this.hasValidationErrorsString = hasValidationErrorsString;
        this.hasValidationWarningsString = hasValidationWarningsString;
        // end common filter params

        // start CPI filter params
        this.intPackageDisplayedName = intPackageDisplayedName;
        this.technicalName = technicalName;
        this.displayedName = displayedName;
        this.version = version;
        this.deployedBy = deployedBy;
        this.status = status;
        this.deployedString = deployedString;
        // end CPI filter params

        this.objectTypes = objectTypes;
        this.senderChannelAdapterTypes = senderChannelAdapterTypes;
        this.hasIrtModules = hasIrtModules;
        this.hasValidationErrors = hasValidationErrors;
        this.hasValidationWarnings = hasValidationWarnings;
        this.deployed = deployed;
    }

    /**
     * Adds the key of every entry whose value contains deployedBy, ignoring case. With deployedBy
     * "ALP" and the map {U1 -> "alpha", U2 -> "beta"}, U1 is added. The list is appended to and
     * never cleared. deployedBy is read as it stands now, and wrapParams reassigns it, so calling
     * this before or after wrapParams changes which text is matched.
     */
    public void initMappedSapUserNames(Map<String, String> sapUserNameToIrtUserName) {
        // A blank deployedBy or an empty or null map leaves the list unchanged.
        if (StringUtils.isEmpty(deployedBy) || MapUtils.isEmpty(sapUserNameToIrtUserName)) {
            return;
        }
        for (Map.Entry<String, String> entry : sapUserNameToIrtUserName.entrySet()) {
            String sapUserName = entry.getKey();
            String irtUserName = entry.getValue();
            if (StringUtils.containsIgnoreCase(irtUserName, deployedBy)) {
                mappedSapUserNames.add(sapUserName);
            }
        }
    }

    public void wrapParams() {

        // Trimming comes first so that the enum and Boolean conversions below see the trimmed
        // text.
        objectTypeShortTitle = Objects.nonNull(objectTypeShortTitle) ? objectTypeShortTitle.trim() : null;
        senderChannelAdapterTypeName = Objects.nonNull(senderChannelAdapterTypeName) ? senderChannelAdapterTypeName.trim() : null;

        hasIrtModulesString = Objects.nonNull(hasIrtModulesString) ? hasIrtModulesString.trim() : null;
        hasValidationErrorsString = Objects.nonNull(hasValidationErrorsString) ? hasValidationErrorsString.trim() : null;
        hasValidationWarningsString = Objects.nonNull(hasValidationWarningsString) ? hasValidationWarningsString.trim() : null;
        deployedString = Objects.nonNull(deployedString) ? deployedString.trim() : null;

        List<IntegrationObjectType> resolvedIntegrationObjectTypes = IntegrationObjectType.convertFromPartOfShortTitle(
            objectTypeShortTitle
        );
        // With objectTypes [A, B] and resolved types [B, C], the result is [B]. If objectTypes is
        // non-empty but nothing was resolved (null), objectTypes is kept as given. If objectTypes
        // is empty, it takes the resolved value, which may be null.
        if (CollectionUtils.isNotEmpty(objectTypes) && resolvedIntegrationObjectTypes != null) {
            objectTypes = ListUtils.intersection(objectTypes, resolvedIntegrationObjectTypes);
        } else if (CollectionUtils.isEmpty(objectTypes)) {
            objectTypes = resolvedIntegrationObjectTypes;
        }

        // Unlike objectTypes, any list set beforehand is discarded and rebuilt only from the typed
        // name.
        senderChannelAdapterTypes = AdapterType.convertFromPartOfAdapterType(senderChannelAdapterTypeName);

        hasIrtModules = convertStringToBoolean(hasIrtModulesString);
        hasValidationErrors = convertStringToBoolean(hasValidationErrorsString);
        hasValidationWarnings = convertStringToBoolean(hasValidationWarningsString);
        deployed = convertStringToBoolean(deployedString);

        // Common parameters use the variant that also ignores empty strings; the CPI parameters
        // below use the variant that only ignores null.
        agentSystemId = wrapParamForLikeStatementWithIgnoringNullAndEmptyString(agentSystemId);
        senderParty = wrapParamForLikeStatementWithIgnoringNullAndEmptyString(senderParty);
        senderComponent = wrapParamForLikeStatementWithIgnoringNullAndEmptyString(senderComponent);
        interfaceName = wrapParamForLikeStatementWithIgnoringNullAndEmptyString(interfaceName);
        interfaceNamespace = wrapParamForLikeStatementWithIgnoringNullAndEmptyString(interfaceNamespace);
        receiverParty = wrapParamForLikeStatementWithIgnoringNullAndEmptyString(receiverParty);
        receiverComponent = wrapParamForLikeStatementWithIgnoringNullAndEmptyString(receiverComponent);
        processingTypeShortName = wrapParamForLikeStatementWithIgnoringNullAndEmptyString(processingTypeShortName);
        senderChannelMessageProtocol = wrapParamForLikeStatementWithIgnoringNullAndEmptyString(senderChannelMessageProtocol);

        intPackageDisplayedName = wrapParamForLikeStatementWithIgnoringNull(intPackageDisplayedName);
        technicalName = wrapParamForLikeStatementWithIgnoringNull(technicalName);
        displayedName = wrapParamForLikeStatementWithIgnoringNull(displayedName);
        version = wrapParamForLikeStatementWithIgnoringNull(version);
        deployedBy = wrapParamForLikeStatementWithIgnoringNull(deployedBy);
        status = wrapParamForLikeStatementWithIgnoringNull(status);
    }

    /**
     * collate merges the two lists in natural String order and keeps duplicates, so the seven
     * names shared by both lists appear twice. A new list is returned on each call, so the
     * constants are not exposed.
     */
    public List<String> getPossibleColumnNames() {
        return CollectionUtils.collate(POSSIBLE_COLUMN_NAMES_FOR_PRO_SYSTEM, POSSIBLE_COLUMN_NAMES_FOR_CPI_SYSTEM);
    }

    /**
     * The platform argument shadows the field of the same name, and only the argument is used.
     * With PRO and sorts [STATUS desc, INT_NAME desc], STATUS is dropped and INT_NAME desc is
     * kept, followed by SENDER_PARTY, SENDER_COMPONENT, INT_NS, REC_PARTY, REC_COMPONENT and
     * SYSTEM_ID ascending. Caller sorts stay first, so the defaults only break ties.
     */
    public void eraseRedundantSortsAndAddDefaultSortsIfNecessary(Platform platform) {
        List<SortEntity> filteredSortEntities = new ArrayList<>();
        // Built from the unfiltered sorts. Every default column belongs to its own platform's
        // list, so a default the caller already asked for always survives the filtering and is not
        // added twice.
        Map<String, SortEntity> filteredSortEntitiesMap = Utils.buildIdToObjectMap(sortEntities, SortEntity::getColumnName);
        if (Platform.PRO.equals(platform)) {
            for (SortEntity sortEntity : sortEntities) {
                if (POSSIBLE_COLUMN_NAMES_FOR_PRO_SYSTEM.contains(sortEntity.getColumnName())) {
                    filteredSortEntities.add(sortEntity);
                }
            }
            addSortEntityIfNecessary(filteredSortEntities, filteredSortEntitiesMap, "SENDER_PARTY");
            addSortEntityIfNecessary(filteredSortEntities, filteredSortEntitiesMap, "SENDER_COMPONENT");
            addSortEntityIfNecessary(filteredSortEntities, filteredSortEntitiesMap, "INT_NAME");
            addSortEntityIfNecessary(filteredSortEntities, filteredSortEntitiesMap, "INT_NS");
            addSortEntityIfNecessary(filteredSortEntities, filteredSortEntitiesMap, "REC_PARTY");
            addSortEntityIfNecessary(filteredSortEntities, filteredSortEntitiesMap, "REC_COMPONENT");
            addSortEntityIfNecessary(filteredSortEntities, filteredSortEntitiesMap, "SYSTEM_ID");
        } else if (Platform.CPI.equals(platform)) {
            for (SortEntity sortEntity : sortEntities) {
                if (POSSIBLE_COLUMN_NAMES_FOR_CPI_SYSTEM.contains(sortEntity.getColumnName())) {
                    filteredSortEntities.add(sortEntity);
                }
            }
            addSortEntityIfNecessary(filteredSortEntities, filteredSortEntitiesMap, "PACKAGE_NAME");
            addSortEntityIfNecessary(filteredSortEntities, filteredSortEntitiesMap, "TECHNICAL_NAME");
            addSortEntityIfNecessary(filteredSortEntities, filteredSortEntitiesMap, "SYSTEM_ID");
        } else {
            // A null platform also lands here, because both equals checks return false.
            throw new ApplicationDaoException("Unexpected Agent Platform type: " + platform);
        }
        // Replaces the inherited sort list, so this method decides the order used by later
        // queries.
        sortEntities = filteredSortEntities;
    }

    /**
     * Checks only the map built before filtering and never updates it, so it depends on each
     * default column being passed once per run.
     */
    private void addSortEntityIfNecessary(
        List<SortEntity> filteredSortEntities,
        Map<String, SortEntity> filteredSortEntitiesMap,
        String columnName
    ) {
        if (!filteredSortEntitiesMap.containsKey(columnName)) {
            filteredSortEntities.add(new SortEntity(columnName, SortEntity.SortDirection.ASC));
        }
    }
}
