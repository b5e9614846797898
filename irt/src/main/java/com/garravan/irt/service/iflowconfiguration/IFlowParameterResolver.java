/*
 * Replaces {{parameter}} macros in strings such as sender URLs with values from an iFlow's
 * external configuration. The public entry points differ in how they get that configuration. One
 * searches for the latest non-deleted configuration tracked object matching the iFlow's technical
 * name; the other loads the payload of a given tracked object directly. Both then call a private
 * helper once per macro found, which looks the key up and replaces every literal occurrence. The
 * sender URL method runs the name-based path for each URL of an iFlow and drops those that fail.
 */
package com.garravan.irt.service.iflowconfiguration;

import com.garravan.commons.Utils;
import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfiguration;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.IFlowParameterResolverFacade;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.cpiobjectmodel.SenderMetadata;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class IFlowParameterResolver implements IFlowParameterResolverFacade {

    private static final Logger log = LoggerFactory.getLogger(IFlowParameterResolver.class);

    /**
     * Non-greedy match: in "{{a}}/{{b}}" the matches are "a" and "b", and each match is resolved
     * in turn.
     */
    private static final String MACRO_REGEX = "\\{\\{(.+?)}}"; //{{parameter}}
    private final TrackedObjectDao trackedObjectDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final IFlowConfigurationRetriever iFlowConfigurationRetriever;
    private final IFlowConfigurationParser iFlowConfigurationParser;

    /**
     * A value with no macro is returned before any database access; otherwise ApplicationException
     * is thrown when no configuration object is found or when any referenced key is missing.
     */
    @Override
    public String resolveIFlowParameter(
            String iFlowTechnicalName, String valueToResolve,
            String agentId, String organizationId, boolean batchMode
    ) {
        log.debug("#resolveIFlowParameter(String iFlowTechnicalName, String valueToResolve, String agentId, String organizationId, boolean batchMode): {}, {}, {}, {}, {}", iFlowTechnicalName, valueToResolve, agentId, organizationId, batchMode);
        Pattern pattern = Pattern.compile(MACRO_REGEX);
        // The matcher walks the original string while the replacements go into resolvedValue, so a
        // key that appears again later is looked up again against the text already replaced.
        Matcher matcher = pattern.matcher(valueToResolve);

        if (!matcher.find()) {
            return valueToResolve;
        }
        String property = matcher.group(1);
        // The search looks, for this agent and organization, for the configuration object whose
        // name is built from the iFlow name, limited to the latest, non-deleted
        // CPI_IFLOW_CONFIGURATION objects.
        String iFlowConfigurationName = TrackedObject.buildNameForIFlowConfiguration(iFlowTechnicalName);
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setAgentId(agentId);
        trackedObjectSearchCriteria.setObjectNames(
                Collections.singletonList(iFlowConfigurationName)
        );
        trackedObjectSearchCriteria.setObjectTypes(
                Collections.singletonList(TrackedObjectType.CPI_IFLOW_CONFIGURATION)
        );
        trackedObjectSearchCriteria.setIsLastObjects(true);
        trackedObjectSearchCriteria.setIsDeleted(false);
        List<TrackedObject> foundTrackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
        if (CollectionUtils.isEmpty(foundTrackedObjects)) {
            throw new ApplicationException(
                    String.format("IFlow Configuration is not found by name %s", iFlowTechnicalName)
            );
        }
        // If the search returns several objects, only the first one in the DAO's order is used.
        TrackedObject iFlowConfigurationTrackedObject = foundTrackedObjects.get(0);
        List<CpiExternalConfiguration> cpiExternalConfigurations = iFlowConfigurationRetriever.getCpiExternalConfigurationsByTrackedObject(iFlowConfigurationTrackedObject, batchMode);
        // Example: "{{host}}:{{port}}" with host=h1 and port=8080 resolves host here, giving
        // "h1:{{port}}"; the loop then resolves port, giving "h1:8080".
        String resolvedValue = resolveIFlowParameter(
                valueToResolve,
                property,
                cpiExternalConfigurations
        );
        while (matcher.find()) {
            resolvedValue = resolveIFlowParameter(resolvedValue, matcher.group(1), cpiExternalConfigurations);
        }
        return resolvedValue;
    }

    @Override
    public String resolveIFlowParameter(TrackedObject iFlowConfigurationTrackedObject, String url, boolean batchMode) {
        log.debug("#resolveIFlowUrl(TrackedObject iFlowConfigurationTrackedObject, String url, boolean batchMode): {}, {}, {}", iFlowConfigurationTrackedObject, url, batchMode);
        // Unlike the name-based overload, a null configuration object leaves the URL as it is
        // instead of throwing; a missing key still throws from the helper.
        if (iFlowConfigurationTrackedObject == null) return url;
        Pattern pattern = Pattern.compile(MACRO_REGEX);
        Matcher matcher = pattern.matcher(url);

        if (!matcher.find()) {
            return url;
        }

        String urlProperty = matcher.group(1);
        // This path reads the blob by payload id alone and parses the decompressed bytes itself,
        // without going through the retriever.
        BlobStoreEntry payloadEntry = blobStoreEntryDao.getById(iFlowConfigurationTrackedObject.getPayloadId(), batchMode);
        List<CpiExternalConfiguration> cpiExternalConfigurations = iFlowConfigurationParser.parse(payloadEntry.getDecompressedPayload());

        String resolvedUrl = resolveIFlowParameter(url, urlProperty, cpiExternalConfigurations);
        while (matcher.find()) {
            resolvedUrl = resolveIFlowParameter(resolvedUrl, matcher.group(1), cpiExternalConfigurations);
        }
        return resolvedUrl;
    }

    @Override
    public List<String> retrieveSenderUrlsWithResolvedParamsFromIFlow(TrackedObject iFlow, boolean batchMode) {
        // Returns null, not an empty list, when the iFlow has no sender metadata or no non-blank
        // URL; otherwise the list can still come back empty if every URL fails to resolve.
        List<SenderMetadata> senderMetadataList = iFlow.getDeserializedAdditionalData().getSenderMetadataList();
        if (CollectionUtils.isEmpty(senderMetadataList)) {
            log.debug("senderMetadata list is empty for iflow {}", iFlow.getName());
            return null;
        }
        List<String> senderUrls = senderMetadataList.stream()
                .map(SenderMetadata::getUrl)
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toList());

        if (CollectionUtils.isEmpty(senderUrls)) {
            log.debug("senderUrls list is empty for iflow {}", iFlow.getName());
            return null;
        }

        return senderUrls.stream()
                .map(
                        senderUrl -> {
                            try {
                                // Each URL starts its own configuration search through the
                                // name-based overload, so n URLs cost n searches.
                                return resolveIFlowParameter(iFlow.getName(), senderUrl, iFlow.getAgentId(), iFlow.getOrganizationId(), batchMode);
                            } catch (Exception ex) {
                                // Any failure, such as a missing key, drops only that URL; the log
                                // line holds the URL and the iFlow name but not the exception.
                                log.warn("Can't resolve value {} for iflow {}", senderUrl, iFlow.getName());
                                return null;
                            }
                        }
                )
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * Rebuilds the key-to-value map on every call; a key absent from the map, or mapped to null,
     * counts as missing and raises ApplicationException.
     */
    private String resolveIFlowParameter(String valueToResolve, String property, List<CpiExternalConfiguration> cpiExternalConfigurations) {
        Map<String, String> parameterNameToValueMap = Utils.buildMapFromList(cpiExternalConfigurations, CpiExternalConfiguration::getParameterKey, CpiExternalConfiguration::getParameterValue);
        String valueOrPartOfValue = parameterNameToValueMap.get(property);
        if (valueOrPartOfValue == null) {
            throw new ApplicationException(String.format("IFlow Configuration doesn't have %s property. So it's impossible to resolve %s", property, valueToResolve));
        }
        // the parameter name is matched literally, not as a regex
        Pattern pattern = Pattern.compile(String.format("\\{\\{%s}}", Pattern.quote(property)));
        Matcher matcher = pattern.matcher(valueToResolve);
        // quoteReplacement makes backslashes and dollar signs in the value literal, so a value
        // like a$1 is inserted as written and not read as a group reference.
        String safeReplacement = Matcher.quoteReplacement(valueOrPartOfValue);
        return matcher.replaceAll(safeReplacement);
    }

    public IFlowParameterResolver(
            final TrackedObjectDao trackedObjectDao,
            final BlobStoreEntryDao blobStoreEntryDao,
            final IFlowConfigurationRetriever iFlowConfigurationRetriever,
            final IFlowConfigurationParser iFlowConfigurationParser
    ) {
        this.trackedObjectDao = trackedObjectDao;
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.iFlowConfigurationRetriever = iFlowConfigurationRetriever;
        this.iFlowConfigurationParser = iFlowConfigurationParser;
    }
}
