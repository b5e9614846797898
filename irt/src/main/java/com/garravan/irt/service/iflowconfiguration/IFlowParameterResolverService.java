/*
 * Replaces {{name}} placeholders in strings such as sender URLs with the external parameter values
 * of an iFlow configuration. One overload finds the configuration by iFlow technical name through
 * a tracked-object search and the retriever. The other takes the configuration tracked object and
 * parses its stored payload directly. Both collect the placeholder names, build a key-to-value map
 * and hand it to IFlowParametersResolver, which throws when a name has no value.
 * retrieveSenderUrlsWithResolvedParamsFromIFlow runs the name-based path for each sender URL of an
 * iFlow and drops the ones that fail.
 */
package com.garravan.irt.service.iflowconfiguration;

import com.garravan.commons.Utils;
import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfiguration;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.IFlowParameterResolverServiceFacade;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.cpiobjectmodel.SenderMetadata;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;

import java.util.ArrayList;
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
public class IFlowParameterResolverService implements IFlowParameterResolverServiceFacade {

    private static final Logger log = LoggerFactory.getLogger(IFlowParameterResolverService.class);

    private static final String MACRO_REGEX = "\\{\\{(.*?)}}";

    private final TrackedObjectDao trackedObjectDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final IFlowConfigurationRetriever iFlowConfigurationRetriever;
    private final IFlowConfigurationParser iFlowConfigurationParser;

    /**
     * A value without placeholders is returned unchanged before any database access, so the
     * configuration lookup and its failure only happen when something must be substituted.
     */
    public String resolveIFlowParameter(String iFlowTechnicalName, String valueToResolve, String agentId, String organizationId, boolean batchMode) {
        log.debug("#resolveIFlowParameter(String iFlowTechnicalName, String valueToResolve, String agentId, String organizationId, boolean batchMode): {}, {}, {}, {}, {}",
                iFlowTechnicalName, valueToResolve, agentId, organizationId, batchMode);
        List<String> properties = getExternalPropertiesList(valueToResolve);
        if (properties.isEmpty()) {
            return valueToResolve;
        }

        String iFlowConfigurationName = TrackedObject.buildNameForIFlowConfiguration(iFlowTechnicalName);
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setAgentId(agentId);
        trackedObjectSearchCriteria.setObjectNames(Collections.singletonList(iFlowConfigurationName));
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.CPI_IFLOW_CONFIGURATION));
        // Only the latest, non-deleted configuration object of the given agent and organization is
        // searched for.
        trackedObjectSearchCriteria.setIsLastObjects(true);
        trackedObjectSearchCriteria.setIsDeleted(false);

        List<TrackedObject> foundTrackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
        if (CollectionUtils.isEmpty(foundTrackedObjects)) {
            // A missing configuration is an exception here, not a pass-through of the original
            // value.
            throw new ApplicationException(String.format("IFlow Configuration is not found by name %s", iFlowTechnicalName));
        }

        // If several objects match, the first one in the order returned by the DAO is used.
        TrackedObject iFlowConfigurationTrackedObject = foundTrackedObjects.get(0);

        List<CpiExternalConfiguration> cpiExternalConfigurations = iFlowConfigurationRetriever.getCpiExternalConfigurationsByTrackedObject(
            iFlowConfigurationTrackedObject, batchMode);
        Map<String, String> parameterNameToValueMap = Utils.buildMapFromList(
            cpiExternalConfigurations,
            CpiExternalConfiguration::getParameterKey,
            CpiExternalConfiguration::getParameterValue
        );

        // Only the names found in valueToResolve are substituted; unused configuration keys are
        // ignored.
        return IFlowParametersResolver.resolveIFlowParameters(valueToResolve, properties, parameterNameToValueMap);
    }

    /**
     * A null configuration object or a value without placeholders returns the input as is.
     * Otherwise the parameters come from parsing the object's decompressed payload rather than
     * from the retriever used by the name-based overload.
     */
    public String resolveIFlowParameter(TrackedObject iFlowConfigurationTrackedObject, String url, boolean batchMode) {
        log.debug("#resolveIFlowUrl(TrackedObject iFlowConfigurationTrackedObject, String url, boolean batchMode): {}, {}, {}", iFlowConfigurationTrackedObject, url, batchMode);
        if (iFlowConfigurationTrackedObject == null) {
            return url;
        }

        List<String> properties = getExternalPropertiesList(url);
        if (properties.isEmpty()) {
            return url;
        }

        BlobStoreEntry payloadEntry = blobStoreEntryDao.getById(iFlowConfigurationTrackedObject.getPayloadId(), batchMode);

        List<CpiExternalConfiguration> cpiExternalConfigurations = iFlowConfigurationParser.parse(payloadEntry.getDecompressedPayload());
        Map<String, String> parameterNameToValueMap = Utils.buildMapFromList(
            cpiExternalConfigurations,
            CpiExternalConfiguration::getParameterKey,
            CpiExternalConfiguration::getParameterValue
        );

        return IFlowParametersResolver.resolveIFlowParameters(url, properties, parameterNameToValueMap);
    }

    /**
     * Returns null, not an empty list, when the iFlow has no sender metadata or no non-blank
     * sender URL, so callers must check for null. The iFlow's own name is used as the technical
     * name for the configuration lookup.
     */
    public List<String> retrieveSenderUrlsWithResolvedParamsFromIFlow(TrackedObject iFlow, boolean batchMode) {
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

        // Each URL triggers its own configuration search and retrieval through the name-based
        // overload.
        return senderUrls.stream()
            .map(senderUrl -> {
                try {
                    return resolveIFlowParameter(
                        iFlow.getName(),
                        senderUrl,
                        iFlow.getAgentId(),
                        iFlow.getOrganizationId(),
                        batchMode
                    );
                } catch (Exception ex) {
                    log.warn("Can't resolve value {} for iflow {}", senderUrl, iFlow.getName());
                    return null;
                }
            })
            .filter(Objects::nonNull)
            .collect(Collectors.toList());
    }

    private List<String> getExternalPropertiesList(String valueToResolve) {
        // The pattern is compiled on every call.
        Pattern pattern = Pattern.compile(MACRO_REGEX);
        Matcher matcher = pattern.matcher(valueToResolve);

        List<String> properties = new ArrayList<>();
        while (matcher.find()) {
            String property = matcher.group(1);
            properties.add(property);
        }

        return properties;
    }

    public IFlowParameterResolverService(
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
