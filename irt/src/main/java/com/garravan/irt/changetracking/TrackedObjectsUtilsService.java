/*
 * Helpers over the inherited tracked-object and blob DAOs that serve iFlow change tracking. They
 * wrap a distribution config into a compressed payload entry, add a parent-child link only once,
 * and gather the latest non-deleted iFlow tracked objects, keyed by name, for a chain or for an
 * iFlow plus its subsequent iFlows. resolveIFlowUrl finds an iFlow's configuration tracked object
 * and reads its parameter list through getCpiExternalConfigurationsByTrackedObject. It then
 * replaces each {{key}} macro in a url with the matching value, using the private overload. The
 * caller's batchMode flag is passed unchanged to every DAO call.
 */
package com.garravan.irt.changetracking;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.commons.Utils;
import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfiguration;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.TrackedObjectsUtilsServiceFacade;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.CpiObjectShortInfo;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.TrackedObjectToTrackedObjectLink;
import com.garravan.irt.common.model.ctt.CpiIFlowDistributionConfig;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TagDao;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.devops.landscape.LandscapeSearchService;
import com.garravan.irt.devops.landscape.LandscapeService;
import com.garravan.irt.service.LicenseService;
import com.garravan.irt.service.UserService;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class TrackedObjectsUtilsService extends TrackedObjectsService implements TrackedObjectsUtilsServiceFacade {

    private static final Logger log = LoggerFactory.getLogger(TrackedObjectsUtilsService.class);

    /**
     * The anonymous subclass keeps the generic element type, so Jackson builds
     * CpiExternalConfiguration objects instead of maps.
     */
    protected final TypeReference<List<CpiExternalConfiguration>> CPI_EXTERNAL_CONFIGURATION_LIST_TYPE_REFERENCE = new TypeReference<List<CpiExternalConfiguration>>() {};

    /**
     * The reluctant group captures the text up to the nearest "}}", so "{{a}}/x/{{b}}" yields the
     * keys "a" and "b", one per match.
     */
    private static final String MACRO_REGEX = "\\{\\{(.+?)}}";

    /**
     * Used only to parse stored external configuration payloads; it is the bean qualified as
     * jsonObjectMapper.
     */
    private final ObjectMapper jsonMapper;

    /**
     * All other dependencies go to the parent TrackedObjectsService, which supplies the
     * trackedObjectDao and blobStoreEntryDao fields used here.
     */
    public TrackedObjectsUtilsService(
        TrackedObjectDao trackedObjectDao,
        BlobStoreEntryDao blobStoreEntryDao,
        TicketDao ticketDao,
        AgentDao agentDao,
        TagDao tagDao,
        LicenseService licenseService,
        TrackedObjectDeletionService trackedObjectDeletionService,
        UserService userService,
        LandscapeService landscapeService,
        LandscapeSearchService landscapeSearchService,
        RequestContextCreationService requestContextCreationService,
        @Qualifier("jsonObjectMapper") ObjectMapper jsonMapper
    ) {
        super(
            trackedObjectDao,
            blobStoreEntryDao,
            ticketDao,
            agentDao,
            tagDao,
            licenseService,
            trackedObjectDeletionService,
            userService,
            landscapeService,
            landscapeSearchService,
            requestContextCreationService
        );
        this.jsonMapper = jsonMapper;
    }

    /**
     * Builds the entry but does not store it. The entry is named after the tracked object with the
     * extension json.
     */
    public BlobStoreEntry createBlobStoreEntryForCpiIFlowDistributionConfig(
        CpiIFlowDistributionConfig cpiIFlowDistributionConfigModel,
        TrackedObject cpiIFlowDistributionConfig,
        String organizationId
    ) throws IOException {
        byte[] payload = CpiIFlowDistributionConfig.getPayloadFromCpiIFlowDistributionConfig(cpiIFlowDistributionConfigModel);
        BlobStoreEntry payloadEntry = new BlobStoreEntry();
        payloadEntry.setOrganizationId(organizationId);
        payloadEntry.setEntryType(BlobStoreEntryType.TRACKED_OBJECT_PAYLOAD);
        payloadEntry.setPayload(payload);
        // compress runs after setPayload so it acts on the serialized bytes; readers call
        // decompress before parsing, as getCpiExternalConfigurationsByTrackedObject does.
        payloadEntry.compress();
        payloadEntry.setCreationDate(new Date());

        payloadEntry.getDeserializedAdditionalData().setName(cpiIFlowDistributionConfig.getName());
        payloadEntry.getDeserializedAdditionalData().setExtension("json");

        // The name and extension were set on the deserialized additional data, so this call must
        // come after them to write those values into the entry.
        payloadEntry.serializeAdditionalData();

        return payloadEntry;
    }

    public void addLinkBetweenParentObjectAndChildObject(String parentId, String childId, boolean batchMode) {
        TrackedObjectToTrackedObjectLink trackedObjectToTrackedObjectLink = new TrackedObjectToTrackedObjectLink();
        trackedObjectToTrackedObjectLink.setParentId(parentId);
        trackedObjectToTrackedObjectLink.setChildId(childId);
        trackedObjectToTrackedObjectLink.setCreationDate(new Date());
        // The link is added only when isLinkToTrackedObjectExists reports none, so calling twice
        // with the same ids stores one link.
        if (!trackedObjectDao.isLinkToTrackedObjectExists(trackedObjectToTrackedObjectLink, batchMode)) {
            trackedObjectDao.addLinkToTrackedObject(trackedObjectToTrackedObjectLink, batchMode);
        }
    }

    /**
     * Keys are tracked object names, and for a chain these are the technical names searched for.
     * For any other object type, the map holds the single iFlow whose id is stored in the
     * integration object's additional data.
     */
    public Map<String, TrackedObject> getIflowTrackedObjectsMap(IntegrationObject integrationObject, boolean batchMode) {
        CpiIntegrationObjectData cpiIntegrationObjectData = integrationObject.getCpiIntegrationObjectData();
        Map<String, TrackedObject> trackedObjectsMap = new HashMap<>();
        if (integrationObject.getObjectType() == IntegrationObjectType.CHAIN) {
            // If this check throws, no search runs and no partial map is returned.
            integrationObject.throwExceptionIfSenderOrChainedIFlowsAreMissedInIFlowChain();
            TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(integrationObject.getOrganizationId());
            trackedObjectSearchCriteria.setAgentId(integrationObject.getAgentId());
            trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.CPI_IFLOW));
            trackedObjectSearchCriteria.setObjectNames(
                integrationObject.getCpiIntegrationObjectData().getIflowChainTechnicalNames()
            );
            trackedObjectSearchCriteria.setIsLastObjects(true);
            trackedObjectSearchCriteria.setIsDeleted(false);
            // Names with no match are simply absent from the map. If two results share a name, the
            // later one in the list wins.
            List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
            for (TrackedObject trackedObject : trackedObjects) {
                trackedObjectsMap.put(trackedObject.getName(), trackedObject);
            }
        } else {
            TrackedObject iflowTrackedObject = trackedObjectDao.getByIdAndOrganizationId(
                cpiIntegrationObjectData.getDeserializedAdditionalData().getTrackedObjectId(),
                integrationObject.getOrganizationId(),
                batchMode
            );
            trackedObjectsMap.put(
                iflowTrackedObject.getName(),
                iflowTrackedObject
            );
        }
        return trackedObjectsMap;
    }

    /**
     * Always starts from the iFlow's own tracked object, then adds the subsequent iFlows. For
     * example, main A with subsequent B and C gives keys A, B and C when all are found. A
     * subsequent iFlow with the main one's name replaces it.
     */
    public Map<String, TrackedObject> getIflowTrackedObjectMapForCurrentIFlowAndItsSubsequentIFlows(IntegrationObject integrationObject, boolean batchMode) {
        CpiIntegrationObjectData cpiIntegrationObjectData = integrationObject.getCpiIntegrationObjectData();

        Map<String, TrackedObject> trackedObjectsMap = new HashMap<>();

        TrackedObject mainTrackedObject = trackedObjectDao.getByIdAndOrganizationId(cpiIntegrationObjectData.getDeserializedAdditionalData().getTrackedObjectId(), integrationObject.getOrganizationId(), batchMode);
        trackedObjectsMap.put(mainTrackedObject.getName(), mainTrackedObject);
        // With no subsequent iFlows the search is skipped, and the map holds only the main iFlow.
        if (!cpiIntegrationObjectData.getDeserializedAdditionalData().getSubsequentIflows().isEmpty()) {
            TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(integrationObject.getOrganizationId());
            trackedObjectSearchCriteria.setAgentId(integrationObject.getAgentId());
            trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.CPI_IFLOW));
            trackedObjectSearchCriteria.setObjectNames(Utils.getValuesList(cpiIntegrationObjectData.getDeserializedAdditionalData().getSubsequentIflows(), CpiObjectShortInfo::getTechnicalName));
            trackedObjectSearchCriteria.setIsLastObjects(true);
            trackedObjectSearchCriteria.setIsDeleted(false);

            List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
            for (TrackedObject trackedObject : trackedObjects) {
                trackedObjectsMap.put(trackedObject.getName(), trackedObject);
            }
        }
        return trackedObjectsMap;
    }
    /**
     * A null tracked object returns null, not an empty list. Any failure while loading,
     * decompressing or parsing becomes an ApplicationException naming the tracked object id.
     */
    @Override
    public List<CpiExternalConfiguration> getCpiExternalConfigurationsByTrackedObject(TrackedObject iFlowConfigurationTrackedObject, boolean batchMode) {

        if (iFlowConfigurationTrackedObject == null) {
            return null;
        }

        try {

            // The tracked object's payload id identifies the blob entry, looked up within the
            // tracked object's own organization.
            BlobStoreEntry blobStoreEntry = blobStoreEntryDao.getByIdAndOrganizationId(iFlowConfigurationTrackedObject.getPayloadId(), iFlowConfigurationTrackedObject.getOrganizationId(), batchMode);

            blobStoreEntry.decompress();

            // The payload must be a JSON array, and each element becomes one
            // CpiExternalConfiguration.
            return jsonMapper.readValue(blobStoreEntry.getPayload(), CPI_EXTERNAL_CONFIGURATION_LIST_TYPE_REFERENCE);

        } catch (Exception ex) {

            throw new ApplicationException(String.format("Cannot parse payload for trackedObject %s", iFlowConfigurationTrackedObject.getId()));

        }
    }

    /**
     * A url without a {{key}} macro is returned unchanged, with no lookup. Otherwise the
     * configuration is loaded once and every macro is replaced; for example, "{{host}}/{{path}}"
     * with host=h1 and path=p becomes "h1/p". A missing configuration or parameter raises
     * ApplicationException.
     */
    @Override
    public String resolveIFlowUrl(String iFlowTechnicalName, String url, String agentId, String organizationId, boolean batchMode) {

        log.debug("#resolveSenderMetadataUrl(String iFlowTechnicalName, String url, String agentId, String organizationId, boolean batchMode): {}, {}, {}, {}, {}", iFlowTechnicalName, url, agentId, organizationId, batchMode);

        Pattern pattern = Pattern.compile(MACRO_REGEX);
        Matcher matcher = pattern.matcher(url);

        // find moves the matcher past the first macro, so the loop below resumes at the second
        // one.
        if (!matcher.find()) {
            //then it is just a url and it should be returned
            return url;
        }

        String urlProperty = matcher.group(1);
        // Configuration tracked objects are searched by this built name, while the not-found
        // message reports the iFlow technical name.
        String iFlowConfigurationName = TrackedObject.buildNameForIFlowConfiguration(iFlowTechnicalName);

        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setAgentId(agentId);
        trackedObjectSearchCriteria.setObjectNames(Collections.singletonList(iFlowConfigurationName));
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.CPI_IFLOW_CONFIGURATION));
        trackedObjectSearchCriteria.setIsLastObjects(true);
        trackedObjectSearchCriteria.setIsDeleted(false);
        List<TrackedObject> foundTrackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);

        if (CollectionUtils.isEmpty(foundTrackedObjects)) {
            throw new ApplicationException(String.format("IFlow Configuration is not found by name %s", iFlowTechnicalName));
        }

        // If several results are returned, only the first is used.
        TrackedObject iFlowConfigurationTrackedObject = foundTrackedObjects.get(0);
        List<CpiExternalConfiguration> cpiExternalConfigurations = getCpiExternalConfigurationsByTrackedObject(iFlowConfigurationTrackedObject, batchMode);

        // The matcher scans the original url, not resolvedUrl, so only keys written in the url are
        // looked up. A key that appears twice is replaced everywhere on its first pass, and its
        // second pass changes nothing.
        String resolvedUrl = resolveIFlowUrl(url, urlProperty, cpiExternalConfigurations);
        while (matcher.find()) {
            resolvedUrl = resolveIFlowUrl(resolvedUrl, matcher.group(1), cpiExternalConfigurations);
        }
        return resolvedUrl;
    }

    /**
     * The parameter map is rebuilt on each call, once per macro in the url. A key missing from the
     * map stops the whole resolution, even when the other keys resolve.
     */
    private String resolveIFlowUrl(String url, String urlProperty, List<CpiExternalConfiguration> cpiExternalConfigurations) {
        Map<String, String> parameterNameToValueMap = Utils.buildMapFromList(cpiExternalConfigurations, CpiExternalConfiguration::getParameterKey, CpiExternalConfiguration::getParameterValue);

        String urlOrPartOfUrl = parameterNameToValueMap.get(urlProperty);
        if (urlOrPartOfUrl == null) {
            throw new ApplicationException(String.format("IFlow Configuration doesn't have %s property. So it's impossible to resolve url", urlProperty));
        }

        // Pattern.quote makes characters in the key, such as a dot, match literally. replaceAll
        // substitutes every occurrence, so "{{a}}-{{a}}" with a=x gives "x-x".
        Pattern pattern = Pattern.compile(String.format("\\{\\{%s}}", Pattern.quote(urlProperty)));
        Matcher matcher = pattern.matcher(url);
        // Matcher#replaceAll treats $ in the replacement as a group reference (e.g. $1 - first group) and \ as an escape.
        // Matcher#quoteReplacement escapes these characters so the value is inserted literally.
        String safeReplacement = Matcher.quoteReplacement(urlOrPartOfUrl);
        return matcher.replaceAll(safeReplacement);
    }
}
