/*
 * Builds a semicolon-separated CSV report that compares the external configuration parameters of
 * tracked objects across the landscape items of one composite landscape. createReport loads the
 * composite landscape and its overview items. It builds the header from the landscape items, then
 * turns each overview item's per-environment tracked objects into rows, in list order with index 0
 * as the source. Rows are keyed by parameter name in a map held by a
 * ConfigParamsPreparationContext created per overview item. Each environment step either appends
 * one entry to every row already in that map or creates a row backfilled for earlier environments,
 * so entries line up with environments. The CSV writer then lays out per row all name and YES/NO
 * cells, the security type and parameter name, then all values.
 */
package com.garravan.irt.devops.landscape.configparamsreport.service;

import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfiguration;
import com.garravan.irt.common.facade.IFlowConfigurationRetrieverFacade;
import com.garravan.irt.common.facade.TrackedObjectsServiceFacade;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.SecurityContentReference;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.devops.CompositeLandscape;
import com.garravan.irt.common.model.enumeration.SecurityContentReferenceType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.devops.landscape.configparamsreport.domain.ConfigParamsPreparationContext;
import com.garravan.irt.devops.landscape.configparamsreport.domain.ConfigParamsReport;
import com.garravan.irt.devops.landscape.configparamsreport.domain.ConfigParamsReportRow;
import com.garravan.irt.devops.landscape.configparamsreport.dto.ConfigParamsReportCreationRequest;
import com.garravan.irt.devops.landscape.domain.CompositeLandscapeOverviewItem;
import com.garravan.irt.devops.landscape.domain.CompositeLandscapeOverviewService;
import com.garravan.irt.devops.landscape.domain.CompositeLandscapeSearchService;
import com.garravan.irt.devops.landscape.domain.TrackedObjectExtendedInfo;
import com.garravan.irt.devops.transport.cpi.CpiSecurityContentReferenceService;
import com.opencsv.CSVWriter;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Spring service whose only fields are the injected collaborators, the logger and constants; all
 * per-report state lives in objects created inside each createReport call.
 */
@Service
public class ConfigParamsReportService {

    private static final Logger log = LoggerFactory.getLogger(ConfigParamsReportService.class);

    /**
     * Written into a value cell when the parameter is missing in an environment, when the object
     * is absent there, or when the configured value is blank.
     */
    public static final String DEFAULT_NOT_FOUND_PARAMETER_VALUE = "[not found]";

    /**
     * Used with matches(), so it applies only when the whole name starts with '{{', ends with '}}'
     * and has at least one character between; a name like 'a{{b}}' is left untouched.
     */
    private static final Pattern PATTERN_FOR_SECURITY_CONTENT_DETECTION = Pattern.compile("\\{\\{.+}}");

    private final TrackedObjectsServiceFacade trackedObjectsServiceFacade;

    private final CpiSecurityContentReferenceService cpiSecurityContentReferenceService;

    private final IFlowConfigurationRetrieverFacade iFlowConfigurationRetrieverFacade;

    private final CompositeLandscapeSearchService compositeLandscapeSearchService;

    private final CompositeLandscapeOverviewService compositeLandscapeOverviewService;

    /**
     * Config params report creation based on differences between iFlows that are included into composite landscape
     *
     * @param configParamsReportCreationRequest input data of iFlows, landscapes, iFlow groupIds
     * @param organizationId id of organization
     * @param batchMode batch mode flag passed to the underlying services
     *
     * @return byte[] - csv report data
     */
    public byte[] createReport(
        ConfigParamsReportCreationRequest configParamsReportCreationRequest,
        String organizationId,
        boolean batchMode
    ) throws IOException {
        log.debug(
            "#createReport: configParamsReportCreationRequest={}, organizationId={}",
            configParamsReportCreationRequest,
            organizationId
        );

        ConfigParamsReport configParamsReport = prepareConfigParamsReport(
            configParamsReportCreationRequest,
            organizationId,
            batchMode
        );
        log.debug("CSV model creation with {} rows from config parameters", configParamsReport.getConfigParamsReportRows().size());

        StringWriter stringWriter = new StringWriter();
        // ';' is the separator, '\0' is opencsv's no-quote setting so fields are written unquoted,
        // '|' is passed as the escape character and lines end with a bare newline. The writer is
        // closed by try-with-resources before the StringWriter is read, so all rows have been
        // flushed into it.
        try (CSVWriter csvWriter = new CSVWriter(stringWriter, ';', '\0', '|', "\n")) {
            // The title ends with ';' and String.split drops the trailing empty string, so the
            // header gets exactly one cell per title column; see createTitleFromCompositeLandscape
            // for a worked example.
            csvWriter.writeNext(configParamsReport.getReportTitle().split(";"));

            for (ConfigParamsReportRow configParamsReportRow : configParamsReport.getConfigParamsReportRows()) {
                List<String> configParamsReportRows = new ArrayList<>();
                configParamsReportRows.add(configParamsReportRow.getTrackedObjectType().getTitle());
                configParamsReportRows.add(configParamsReportRow.getNameOfPackage());
                configParamsReportRows.add(configParamsReportRow.getDisplayNameOfSourceTrackedObject());

                // Name columns follow entry order; the YES/NO existence cell is added only for
                // entries not linked to the source landscape item, matching the header, which has
                // no 'Exists on' column for the first item.
                configParamsReportRow.getTrackedObjectInfosRelatedToLandscapeItems()
                    .forEach(
                        trackedObjectInfo -> {
                            configParamsReportRows.add(trackedObjectInfo.getName());

                            if (!trackedObjectInfo.isLinkedToSourceLandscapeItem()) {
                                String existsInLandscapeItem = trackedObjectInfo.isExistsInLandscapeItem() ? "YES" : "NO";
                                configParamsReportRows.add(existsInLandscapeItem);
                            }
                        }
                    );

                configParamsReportRows.add(configParamsReportRow.getSecurityContentReferenceType().getName());
                configParamsReportRows.add(configParamsReportRow.getNameOfParam());
                // Values are written in the same entry order as the names above, so the k-th value
                // belongs to the same environment as the k-th name.
                configParamsReportRow.getTrackedObjectInfosRelatedToLandscapeItems()
                    .forEach(trackedObjectInfo -> configParamsReportRows.add(trackedObjectInfo.getValueOfParam())
                    );

                String[] configParamsReportRowsArray = configParamsReportRows.toArray(new String[0]);
                csvWriter.writeNext(configParamsReportRowsArray);
            }
        }
        // UTF-8 bytes of the whole CSV; with no rows the result still holds the header line.
        return stringWriter.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Returns 'config-params-report-' followed by the local date and time as yyyyMMdd-HHmmss, with
     * no extension; two calls within the same second give the same name.
     */
    public String createCsvFileName() {
        LocalDateTime now = LocalDateTime.now();
        DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");
        String dateTimePart = now.format(dateTimeFormatter);
        return String.format("config-params-report-%s", dateTimePart);
    }

    /**
     * Loads the composite landscape, sets the header from it, narrows the overview items and turns
     * them into rows; the header depends only on the landscape, not on which items survive
     * filtering.
     */
    private ConfigParamsReport prepareConfigParamsReport(
        ConfigParamsReportCreationRequest configParamsReportCreationRequest,
        String organizationId,
        boolean batchMode
    ) {
        ConfigParamsReport configParamsReport = new ConfigParamsReport();

        CompositeLandscape compositeLandscape = compositeLandscapeSearchService.getCompositeLandscapeById(
            configParamsReportCreationRequest.getCompositeLandscapeId(),
            organizationId,
            batchMode
        );
        configParamsReport.setReportTitle(createTitleFromCompositeLandscape(compositeLandscape));

        List<CompositeLandscapeOverviewItem> compositeLandscapeOverviewItems = compositeLandscapeOverviewService.getCompositeLandscapeOverviewItems(
            compositeLandscape,
            organizationId,
            batchMode
        );

        // With group ids given, items are kept by the group id of their first (source) tracked
        // object, whatever their object type; with a null or empty list, every item of type
        // CPI_IFLOW is kept instead.
        if (!CollectionUtils.isEmpty(configParamsReportCreationRequest.getSourceGroupIdsOfSelectedIflows())) {
            compositeLandscapeOverviewItems = retrieveFilteredCompositeLandscapeOverviewItems(
                compositeLandscapeOverviewItems,
                configParamsReportCreationRequest.getSourceGroupIdsOfSelectedIflows()
            );
        } else {
            compositeLandscapeOverviewItems = compositeLandscapeOverviewItems.stream()
                .filter(compositeLandscapeOverviewItem ->
                    compositeLandscapeOverviewItem.getTrackedObjectType().equals(TrackedObjectType.CPI_IFLOW))
                .collect(Collectors.toList());
        }

        List<ConfigParamsReportRow> configParamsReportRows = prepareConfigParamsReportRows(
            compositeLandscapeOverviewItems,
            batchMode
        );
        configParamsReport.setConfigParamsReportRows(configParamsReportRows);
        return configParamsReport;
    }

    /**
     * Items with no extended infos are dropped first, so get(0) in the next filter never runs on
     * an empty list. Only the first entry decides membership: ids [g1] keep an item whose first
     * tracked object has groupId g1, whatever the later environments hold.
     */
    private List<CompositeLandscapeOverviewItem> retrieveFilteredCompositeLandscapeOverviewItems(
        List<CompositeLandscapeOverviewItem> compositeLandscapeOverviewItems,
        List<String> sourceGroupIdsOfIflows
    ) {
        return compositeLandscapeOverviewItems.stream()
            .filter(compositeLandscapeOverviewItem ->
                !CollectionUtils.isEmpty(compositeLandscapeOverviewItem.getTrackedObjectExtendedInfoList())
            )
            .filter(compositeLandscapeOverviewItem -> {
                TrackedObjectExtendedInfo trackedObjectExtendedInfo =
                    compositeLandscapeOverviewItem.getTrackedObjectExtendedInfoList().get(0);
                return sourceGroupIdsOfIflows.contains(trackedObjectExtendedInfo.getTrackedObject().getGroupId());
            })
            .collect(Collectors.toList());
    }

    /**
     * Each overview item gets its own context, so rows are shared only between environments of the
     * same item; the same parameter name under two items yields two rows. Rows are returned in
     * creation order.
     */
    private List<ConfigParamsReportRow> prepareConfigParamsReportRows(
        List<CompositeLandscapeOverviewItem> compositeLandscapeOverviewItems,
        boolean batchMode
    ) {
        List<ConfigParamsReportRow> configParamsReportRows = new ArrayList<>();

        compositeLandscapeOverviewItems.forEach(compositeLandscapeOverviewItem -> {
            String packageName = compositeLandscapeOverviewItem.getPackageName();
            ConfigParamsPreparationContext configParamsPreparationContext = new ConfigParamsPreparationContext(
                packageName,
                compositeLandscapeOverviewItem.getTrackedObjectExtendedInfoList()
            );

            for (
                int indexOfTrackedObjectsListAcrossEnvironments = 0;
                indexOfTrackedObjectsListAcrossEnvironments < compositeLandscapeOverviewItem.getTrackedObjectExtendedInfoList().size();
                indexOfTrackedObjectsListAcrossEnvironments++
            ) {
                configParamsPreparationContext.setIndexOfTrackedObjectsListAcrossEnvironments(indexOfTrackedObjectsListAcrossEnvironments);

                configParamsPreparationContext.setTrackedObjectExtendedInfo(
                    compositeLandscapeOverviewItem.getTrackedObjectExtendedInfoList().get(indexOfTrackedObjectsListAcrossEnvironments)
                );

                // Security content types and the display name are taken only from the object at
                // index 0; later environments reuse them through the context.
                if (indexOfTrackedObjectsListAcrossEnvironments == 0) {
                    configParamsPreparationContext.setParameterNameToSecurityContentReferenceType(
                        fetchSecurityContentReferenceTypePerParameterName(
                            configParamsPreparationContext.getTrackedObjectExtendedInfo(),
                            batchMode
                        )
                    );
                    configParamsPreparationContext.setDisplayNameOfSourceTrackedObject(
                        configParamsPreparationContext.getTrackedObjectExtendedInfo().getTrackedObject().getDisplayedName()
                    );
                }

                // Runs after the index and info are stored in the context, because population
                // reads both from there rather than from parameters.
                populateConfigParamsReportRows(
                    configParamsReportRows,
                    configParamsPreparationContext,
                    batchMode
                );
            }
        });

        return configParamsReportRows;
    }

    /**
     * Maps each security content reference name, braces stripped, to its type. Any exception from
     * the lookup is logged and yields an empty map, so every row of that item gets NONE instead of
     * the report failing. When two references share a name, the later one overwrites the earlier.
     */
    private Map<String, SecurityContentReferenceType> fetchSecurityContentReferenceTypePerParameterName(
        TrackedObjectExtendedInfo trackedObjectExtendedInfo,
        boolean batchMode
    ) {
        Map<String, SecurityContentReferenceType> parameterNameToSecurityContentReferenceType = new HashMap<>();
        List<SecurityContentReference> securityContentReferences;

        try {
            // peek renames each reference in place before collecting, so map keys are stripped
            // names, e.g. '{{token}}' becomes 'token', which is the form later looked up by
            // configuration parameter key.
            securityContentReferences = cpiSecurityContentReferenceService
                .getSecurityContentReferences(trackedObjectExtendedInfo.getTrackedObject(), batchMode)
                .stream()
                .peek(this::replacePatternInName)
                .collect(Collectors.toList());
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return parameterNameToSecurityContentReferenceType;
        }

        securityContentReferences
            .forEach(
                securityContentReference -> parameterNameToSecurityContentReferenceType.put(
                    securityContentReference.getName(),
                    securityContentReference.getType()
                )
            );
        return parameterNameToSecurityContentReferenceType;
    }

    /**
     * Populates config params report rows (difference) for specific composite landscape
     *
     * @param configParamsReportRows list of ConfigParamsReportRow entities
     * @param configParamsPreparationContext preparation object
     */
    private void populateConfigParamsReportRows(
        List<ConfigParamsReportRow> configParamsReportRows,
        ConfigParamsPreparationContext configParamsPreparationContext,
        boolean batchMode
    ) {
        // Appends this environment's entries in one of three cases: the object is absent, it
        // exists with no configurations, or it has configurations. The first two add one '[not
        // found]' entry to every row in the map and return; only the third can create rows.
        TrackedObjectExtendedInfo trackedObjectExtendedInfo = configParamsPreparationContext.getTrackedObjectExtendedInfo();
        TrackedObject trackedObject = trackedObjectExtendedInfo.getTrackedObject();
        Map<String, ConfigParamsReportRow> parameterNameToConfigParamsReportRow =
            configParamsPreparationContext.getParameterNameToConfigParamsReportRow();

        log.debug(
            "#populateConfigParamsReportRows: configParamsReportRows size={}, trackedObjectName={}, parameterNameToConfigParamsReportRow={}",
            configParamsReportRows.size(),
            trackedObjectExtendedInfo.getTrackedObjectShortInfo().getName(),
            parameterNameToConfigParamsReportRow
        );
        // Absent object: every known parameter gets '[not found]' with exists=false, shown as NO.
        // Parameters first seen in a later environment get their entry for this index later,
        // through initializePreviousTrackedObjectInfosRelatedToLandscapeItems.
        if (!Optional.ofNullable(trackedObject).isPresent()) {
//          not exists check
            enhanceConfigParamsReportRowsIfObjectDoesntExistInLandscapeItem(
                parameterNameToConfigParamsReportRow,
                trackedObjectExtendedInfo.getTrackedObjectShortInfo().getName()
            );
            return;
        }

        List<CpiExternalConfiguration> cpiExternalConfigurations = getCpiExternalConfigurations(
            trackedObject,
            batchMode
        );
        log.debug(
            "fetched {} configurations of trackedObject {}",
            CollectionUtils.isEmpty(cpiExternalConfigurations) ? 0 : cpiExternalConfigurations.size(),
            trackedObjectExtendedInfo.getTrackedObjectShortInfo().getName()
        );

        // Object exists but its configuration list is null or empty: every known row gets '[not
        // found]' with exists=true, so the CSV shows YES with no real value.
        if (CollectionUtils.isEmpty(cpiExternalConfigurations)) {
//          not exists check
            enhanceConfigParamsReportRowsIfAllConfigurationsDontExistForTrackedObject(
                trackedObjectExtendedInfo.getTrackedObjectShortInfo().getName(),
                parameterNameToConfigParamsReportRow);
            return;
        }

//        check of differences for tracked objects in same composite landscape if some param doesn't exists in some landscape item
        enhanceConfigParamsForConfigurationsThatDontExist(
            cpiExternalConfigurations,
            configParamsPreparationContext,
            trackedObjectExtendedInfo
        );

        // Each parameter present here either extends its existing row or creates a new one; rows
        // whose parameter is absent here were already padded by the previous call, so each row
        // gains one entry for this environment as long as no key repeats within the list.
        cpiExternalConfigurations.forEach(
            cpiExternalConfiguration ->
                updateOrCreateReportRow(
                    cpiExternalConfiguration,
                    configParamsPreparationContext,
                    configParamsReportRows
                )
        );
    }

    /**
     * Pads rows whose parameter is missing from this environment's configuration list with a
     * default '[not found]' entry. The caller has already ruled out a null object, so the entry's
     * exists flag comes out true; linked is true only at index 0. Rows created in this same step
     * are added to the map only afterwards and are not touched here.
     */
    private void enhanceConfigParamsForConfigurationsThatDontExist(
        List<CpiExternalConfiguration> cpiExternalConfigurations,
        ConfigParamsPreparationContext configParamsPreparationContext,
        TrackedObjectExtendedInfo trackedObjectExtendedInfo
    ) {
        List<String> parameterNamesOfTrackedObjectRelatedToCurrentLandscapeItem = cpiExternalConfigurations.stream()
            .map(CpiExternalConfiguration::getParameterKey)
            .collect(Collectors.toList());

        configParamsPreparationContext.getParameterNameToConfigParamsReportRow().forEach(
            (parameterName, configParamsReportRow) -> {
                if (!parameterNamesOfTrackedObjectRelatedToCurrentLandscapeItem.contains(parameterName)) {
                    ConfigParamsReportRow.TrackedObjectInfoRelatedToLandscapeItem trackedObjectInfoRelatedToLandscapeItem =
                        createDefaultTrackedObjectInfoRelatedToLandscapeItem(
                            trackedObjectExtendedInfo,
                            configParamsPreparationContext.getIndexOfTrackedObjectsListAcrossEnvironments()
                        );
                    configParamsReportRow.getTrackedObjectInfosRelatedToLandscapeItems()
                        .add(trackedObjectInfoRelatedToLandscapeItem);
                }
            }
        );
    }

    private void replacePatternInName(SecurityContentReference reference) {
        Matcher matcher = PATTERN_FOR_SECURITY_CONTENT_DETECTION.matcher(reference.getName());
        if (matcher.matches()) {
            // Removes every '{{' and '}}' in the name, not only the outer pair; e.g. '{{a}}'
            // becomes 'a'.
            reference.setName(reference.getName().replaceAll("\\{\\{|}}", ""));
        }
    }

    /**
     * Resolves the configuration tracked object through one facade, then reads its external
     * configurations through the other; the caller treats a null and an empty result alike.
     */
    private List<CpiExternalConfiguration> getCpiExternalConfigurations(TrackedObject trackedObject, boolean batchMode) {
        TrackedObject iFlowConfigurationTrackedObject =
            trackedObjectsServiceFacade.getIFlowConfigurationTrackedObject(trackedObject, batchMode);
        return iFlowConfigurationRetrieverFacade.getCpiExternalConfigurationsByTrackedObject(
            iFlowConfigurationTrackedObject, batchMode
        );
    }

    /**
     * Looks up the row by parameter key in the context map. A new row is appended to the output
     * list and also stored in the map, so later environments extend that same row object.
     */
    private void updateOrCreateReportRow(
        CpiExternalConfiguration cpiExternalConfiguration,
        ConfigParamsPreparationContext configParamsPreparationContext,
        List<ConfigParamsReportRow> configParamsReportRows
    ) {
        Map<String, ConfigParamsReportRow> parameterNameToConfigParamsReportRow =
            configParamsPreparationContext.getParameterNameToConfigParamsReportRow();
        TrackedObject trackedObject = configParamsPreparationContext.getTrackedObjectExtendedInfo().getTrackedObject();

        ConfigParamsReportRow configParamsReportRow =
            parameterNameToConfigParamsReportRow.get(cpiExternalConfiguration.getParameterKey());

        if (!Optional.ofNullable(configParamsReportRow).isPresent()) {
//          create new row
            log.debug(
                "proceed to create new row for trackedObjectName={}, parameterName={}",
                trackedObject.getName(),
                cpiExternalConfiguration.getParameterKey()
            );
            ConfigParamsReportRow createdConfigParamsReportRow = createConfigParamsReportRow(
                cpiExternalConfiguration,
                configParamsPreparationContext
            );
            configParamsReportRows.add(createdConfigParamsReportRow);
            parameterNameToConfigParamsReportRow.put(
                cpiExternalConfiguration.getParameterKey(),
                createdConfigParamsReportRow
            );
        } else {
//          update existing row
            log.debug(
                "proceed to update existing row for trackedObjectName={},  parameterName={}",
                trackedObject.getName(),
                cpiExternalConfiguration.getParameterKey()
            );
            // Existing row: appends this environment's entry with the object's name and its value,
            // or '[not found]' if blank.
            enhanceConfigParamsReportRow(
                configParamsReportRow,
                cpiExternalConfiguration,
                trackedObject.getName()
            );
        }
    }

    /**
     * The row's object type comes from the environment where the parameter was first seen. Its
     * security type comes from the source object's references, so a parameter seen only later
     * still gets NONE unless the source listed that name.
     */
    private ConfigParamsReportRow createConfigParamsReportRow(
        CpiExternalConfiguration cpiExternalConfiguration,
        ConfigParamsPreparationContext configParamsPreparationContext
    ) {
        TrackedObject trackedObject =
            configParamsPreparationContext.getTrackedObjectExtendedInfo().getTrackedObject();

        ConfigParamsReportRow configParamsReportRow = new ConfigParamsReportRow();
        configParamsReportRow.setNameOfParam(cpiExternalConfiguration.getParameterKey());
        configParamsReportRow.setTrackedObjectInfosRelatedToLandscapeItems(new ArrayList<>());

        // Backfill: a parameter first seen at index 2 gets default entries for indices 0 and 1
        // before its own, giving three entries, as many as a row that started at index 0 has after
        // the same step.
        if (configParamsPreparationContext.getIndexOfTrackedObjectsListAcrossEnvironments() > 0) {
//          creation of dummy info that tracked object and parameter doesn't exist in other source landscape items
            initializePreviousTrackedObjectInfosRelatedToLandscapeItems(
                configParamsPreparationContext.getIndexOfTrackedObjectsListAcrossEnvironments(),
                configParamsPreparationContext.getTrackedObjectExtendedInfoList(),
                configParamsReportRow
            );
        }

        Map<String, SecurityContentReferenceType> parameterNameToSecurityContentReferenceType
            = configParamsPreparationContext.getParameterNameToSecurityContentReferenceType();

        ConfigParamsReportRow.TrackedObjectInfoRelatedToLandscapeItem trackedObjectInfoRelatedToLandscapeItem =
            createTrackedObjectInfoRelatedToLandscapeItem(
                cpiExternalConfiguration,
                trackedObject,
                configParamsPreparationContext.getIndexOfTrackedObjectsListAcrossEnvironments()
            );
        configParamsReportRow.getTrackedObjectInfosRelatedToLandscapeItems().add(trackedObjectInfoRelatedToLandscapeItem);
        configParamsReportRow.setTrackedObjectType(trackedObject.getObjectType());

        // Falls back to NONE when the source had no references, its lookup failed, or this key is
        // not among them.
        if (!CollectionUtils.isEmpty(parameterNameToSecurityContentReferenceType)
            && parameterNameToSecurityContentReferenceType.get(cpiExternalConfiguration.getParameterKey()) != null) {
            configParamsReportRow.setSecurityContentReferenceType(
                parameterNameToSecurityContentReferenceType.get(cpiExternalConfiguration.getParameterKey())
            );
        } else {
            configParamsReportRow.setSecurityContentReferenceType(SecurityContentReferenceType.NONE);
        }

        configParamsReportRow.setDisplayNameOfSourceTrackedObject(
            configParamsPreparationContext.getDisplayNameOfSourceTrackedObject()
        );
        configParamsReportRow.setNameOfPackage(configParamsPreparationContext.getPackageName());

        return configParamsReportRow;
    }

    /**
     * Adds one default entry for each earlier index 0..k-1, marked existing only if that
     * environment's tracked object is non-null and linked only for index 0.
     */
    private void initializePreviousTrackedObjectInfosRelatedToLandscapeItems(
        int indexOfTrackedObjectsListAcrossEnvironments,
        List<TrackedObjectExtendedInfo> extendedInfos,
        ConfigParamsReportRow configParamsReportRow
    ) {
        for (
            int indexOfPreviousTrackedObjectsListAcrossEnvironments = 0;
            indexOfPreviousTrackedObjectsListAcrossEnvironments <= indexOfTrackedObjectsListAcrossEnvironments - 1;
            indexOfPreviousTrackedObjectsListAcrossEnvironments++
        ) {
            TrackedObjectExtendedInfo trackedObjectExtendedInfo =
                extendedInfos.get(indexOfPreviousTrackedObjectsListAcrossEnvironments);
            ConfigParamsReportRow.TrackedObjectInfoRelatedToLandscapeItem trackedObjectInfoRelatedToLandscapeItem =
                createDefaultTrackedObjectInfoRelatedToLandscapeItem(
                    trackedObjectExtendedInfo,
                    indexOfPreviousTrackedObjectsListAcrossEnvironments
                );
            configParamsReportRow.getTrackedObjectInfosRelatedToLandscapeItems()
                .add(trackedObjectInfoRelatedToLandscapeItem);
        }
    }

    /**
     * Entry for an environment that has the parameter: exists is always true and the name is the
     * tracked object's name; a null, empty or whitespace-only value is shown as '[not found]'.
     */
    private ConfigParamsReportRow.TrackedObjectInfoRelatedToLandscapeItem createTrackedObjectInfoRelatedToLandscapeItem(
        CpiExternalConfiguration cpiExternalConfiguration,
        TrackedObject trackedObject,
        int indexOfPreviousTrackedObjectsListAcrossEnvironments
    ) {
        ConfigParamsReportRow.TrackedObjectInfoRelatedToLandscapeItem trackedObjectInfoRelatedToLandscapeItem =
            new ConfigParamsReportRow.TrackedObjectInfoRelatedToLandscapeItem();
        trackedObjectInfoRelatedToLandscapeItem.setName(trackedObject.getName());

        if (StringUtils.isNotBlank(cpiExternalConfiguration.getParameterValue())) {
            trackedObjectInfoRelatedToLandscapeItem.setValueOfParam(cpiExternalConfiguration.getParameterValue());
        } else {
            trackedObjectInfoRelatedToLandscapeItem.setValueOfParam(DEFAULT_NOT_FOUND_PARAMETER_VALUE);
        }
        trackedObjectInfoRelatedToLandscapeItem.setExistsInLandscapeItem(true);
        // Index 0 marks the source entry, which gets no YES/NO cell in the CSV.
        trackedObjectInfoRelatedToLandscapeItem.setLinkedToSourceLandscapeItem(
            indexOfPreviousTrackedObjectsListAcrossEnvironments == 0
        );
        return trackedObjectInfoRelatedToLandscapeItem;
    }

    /**
     * Entry for an environment lacking the parameter: the name comes from the short info because
     * the tracked object may be null, and the value is always '[not found]'.
     */
    private ConfigParamsReportRow.TrackedObjectInfoRelatedToLandscapeItem createDefaultTrackedObjectInfoRelatedToLandscapeItem(
        TrackedObjectExtendedInfo trackedObjectExtendedInfo,
        int indexOfPreviousTrackedObjectsListAcrossEnvironments
    ) {
        ConfigParamsReportRow.TrackedObjectInfoRelatedToLandscapeItem trackedObjectInfoRelatedToLandscapeItem =
            new ConfigParamsReportRow.TrackedObjectInfoRelatedToLandscapeItem();
        trackedObjectInfoRelatedToLandscapeItem.setName(
            trackedObjectExtendedInfo.getTrackedObjectShortInfo().getName()
        );
        trackedObjectInfoRelatedToLandscapeItem.setValueOfParam(DEFAULT_NOT_FOUND_PARAMETER_VALUE);
        // True when the object exists but lacks the parameter, false when the object itself is
        // absent; this flag drives the YES/NO cell.
        trackedObjectInfoRelatedToLandscapeItem.setExistsInLandscapeItem(
            Optional.ofNullable(trackedObjectExtendedInfo.getTrackedObject()).isPresent()
        );
        trackedObjectInfoRelatedToLandscapeItem.setLinkedToSourceLandscapeItem(
            indexOfPreviousTrackedObjectsListAcrossEnvironments == 0
        );
        return trackedObjectInfoRelatedToLandscapeItem;
    }

    /**
     * Object absent in this environment, so the added entries get exists=false.
     */
    private void enhanceConfigParamsReportRowsIfObjectDoesntExistInLandscapeItem(
        Map<String, ConfigParamsReportRow> parameterNameToConfigParamsReportRow,
        String trackedObjectName
    ) {
        updateReportRowsForNotFoundParams(parameterNameToConfigParamsReportRow, trackedObjectName, false);
    }

    /**
     * Object present but without configurations, so the added entries get exists=true.
     */
    private void enhanceConfigParamsReportRowsIfAllConfigurationsDontExistForTrackedObject(
        String trackedObjectName,
        Map<String, ConfigParamsReportRow> parameterNameToConfigParamsReportRow
    ) {
        updateReportRowsForNotFoundParams(parameterNameToConfigParamsReportRow, trackedObjectName, true);
    }

    /**
     * Adds one '[not found]' entry, never linked to the source, to every row in the map; an empty
     * map is left as it is.
     */
    private void updateReportRowsForNotFoundParams(
        Map<String, ConfigParamsReportRow> parameterNameToConfigParamsReportRow,
        String trackedObjectName,
        boolean existsInLandscapeItem
    ) {
        parameterNameToConfigParamsReportRow.forEach(
            (parameterName, configParamsReportRow) -> {
                ConfigParamsReportRow.TrackedObjectInfoRelatedToLandscapeItem trackedObjectInfo
                    = new ConfigParamsReportRow.TrackedObjectInfoRelatedToLandscapeItem();
                trackedObjectInfo.setName(trackedObjectName);
                trackedObjectInfo.setExistsInLandscapeItem(existsInLandscapeItem);
                trackedObjectInfo.setLinkedToSourceLandscapeItem(false);
                trackedObjectInfo.setValueOfParam(DEFAULT_NOT_FOUND_PARAMETER_VALUE);
                configParamsReportRow.getTrackedObjectInfosRelatedToLandscapeItems().add(trackedObjectInfo);
            }
        );
    }

    /**
     * Adds an entry to an existing row, setting name, exists=true and the value, but not the
     * linked flag.
     */
    private void enhanceConfigParamsReportRow(
        ConfigParamsReportRow configParamsReportRow,
        CpiExternalConfiguration cpiExternalConfiguration,
        String trackedObjectName
    ) {
        ConfigParamsReportRow.TrackedObjectInfoRelatedToLandscapeItem trackedObjectInfoRelatedToLandscapeItem =
            new ConfigParamsReportRow.TrackedObjectInfoRelatedToLandscapeItem();
        trackedObjectInfoRelatedToLandscapeItem.setName(trackedObjectName);
        trackedObjectInfoRelatedToLandscapeItem.setExistsInLandscapeItem(true);

        if (Optional.ofNullable(cpiExternalConfiguration).isPresent() &&
            StringUtils.isNotBlank(cpiExternalConfiguration.getParameterValue())
        ) {
            trackedObjectInfoRelatedToLandscapeItem.setValueOfParam(cpiExternalConfiguration.getParameterValue());
        } else {
            trackedObjectInfoRelatedToLandscapeItem.setValueOfParam(DEFAULT_NOT_FOUND_PARAMETER_VALUE);
        }
        configParamsReportRow.getTrackedObjectInfosRelatedToLandscapeItems().add(trackedObjectInfoRelatedToLandscapeItem);
    }


    /**
     * Prepares the title of the config params report
     *
     * @param compositeLandscape composite landscape is input for report creation
     *
     * @return String - title of the report
     */
    private String createTitleFromCompositeLandscape(CompositeLandscape compositeLandscape) {
        StringBuilder csvTitleBuilder = new StringBuilder(
            "Object Type;Package Name;Display Name of Source Object;"
        );

        List<LandscapeItem> preparedLandscapeItems = new ArrayList<>();

        // The first item of the first landscape becomes the source column.
        List<LandscapeItem> landscapeItemsOfFirstLandscape = compositeLandscape.getLandscapes().get(0).getLandscapeItems();

        if (!compositeLandscape.getLandscapes().isEmpty() && !landscapeItemsOfFirstLandscape.isEmpty()) {
            preparedLandscapeItems.add(landscapeItemsOfFirstLandscape.get(0));
        }

        // Ids of target items across all landscapes; only items in this set become further columns
        // after the source, in landscape order.
        Set<String> targetLandscapeItemIds = compositeLandscape.getLandscapes().stream()
            .flatMap(landscape -> landscape.getTargetLandscapeItems().stream())
            .map(AbstractEntity::getId)
            .collect(Collectors.toSet());

        // The source id is excluded below, so the source appears once even if it is also listed as
        // a target.
        String firstSourceLandscapeItemId = preparedLandscapeItems.get(0).getId();

        compositeLandscape.getLandscapes().forEach(
            landscape ->
                preparedLandscapeItems.addAll(
                    landscape.getLandscapeItems()
                        .stream()
                        .filter(landscapeItem -> !landscapeItem.getId().equals(firstSourceLandscapeItemId))
                        .filter(landscapeItem -> targetLandscapeItemIds.contains(landscapeItem.getId()))
                        .collect(Collectors.toList())
                )
        );


        // For source S with agent A and one target T with agent B, the header becomes 'Object
        // Type;Package Name;Display Name of Source Object;S(A) object name;T(B) object name;Exists
        // on T(B);Security content;Parameter name;S(A) value;T(B) value;', ten cells after
        // splitting.
        for (int i = 0; i < preparedLandscapeItems.size(); i++) {
            LandscapeItem landscapeItem = preparedLandscapeItems.get(i);
            csvTitleBuilder
                .append(landscapeItem.getSystemDescription()).append("(").append(landscapeItem.getAgentSystemId()).append(") object name").append(";");
            // No 'Exists on' column for the source at i = 0, mirroring the linked-to-source
            // entries that skip the YES/NO cell.
            if (i > 0) {
                csvTitleBuilder.append("Exists on ").append(landscapeItem.getSystemDescription()).append("(").append(landscapeItem.getAgentSystemId()).append(")")
                    .append(";");
            }
        }

        csvTitleBuilder.append("Security content").append(";");
        csvTitleBuilder.append("Parameter name").append(";");

        // One value column per prepared item, in the same order as the name columns.
        for (LandscapeItem landscapeItem : preparedLandscapeItems) {
            csvTitleBuilder.append(landscapeItem.getSystemDescription()).append("(").append(landscapeItem.getAgentSystemId()).append(") value").append(";");
        }

        return csvTitleBuilder.toString();
    }

    /**
     * Only constructor; Spring injects all five collaborators through it.
     */
    public ConfigParamsReportService(final TrackedObjectsServiceFacade trackedObjectsServiceFacade,
                                     final CpiSecurityContentReferenceService cpiSecurityContentReferenceService,
                                     final IFlowConfigurationRetrieverFacade iFlowConfigurationRetrieverFacade,
                                     final CompositeLandscapeSearchService compositeLandscapeSearchService,
                                     final CompositeLandscapeOverviewService compositeLandscapeOverviewService) {
        this.trackedObjectsServiceFacade = trackedObjectsServiceFacade;
        this.cpiSecurityContentReferenceService = cpiSecurityContentReferenceService;
        this.iFlowConfigurationRetrieverFacade = iFlowConfigurationRetrieverFacade;
        this.compositeLandscapeSearchService = compositeLandscapeSearchService;
        this.compositeLandscapeOverviewService = compositeLandscapeOverviewService;
    }
}
