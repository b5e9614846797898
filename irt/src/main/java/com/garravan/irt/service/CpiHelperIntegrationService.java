/*
 * Resolves a CPI helper request to the objects stored for it and decides whether those stored
 * objects are older than the artifact in CPI. It first finds the agent, then reads the integration
 * package and the artifact through the CPI clients decorator. Next it finds the tracked object and
 * compares the artifact's modification date with the stored last change date. For recording
 * requests on an iflow, it also adds the integration object and a test run id. An agent or
 * artifact that cannot be found raises ApplicationException, while a tracked object that cannot be
 * found only sets needToSynchronize with a warning.
 */
package com.garravan.irt.service;

import com.garravan.integration.cpi.entity.designtime_artifacts.IntegrationPackage;
import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.MessageRunSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.request.CpiHelperIntegrationRequest;
import com.garravan.irt.common.dto.response.CpiHelperIntegrationResponse;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.MessageRun;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.MessageRunDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.hcp.integration.client.CpiClientsDecorator;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
@Slf4j
public class CpiHelperIntegrationService {

    private final IntegrationObjectService integrationObjectService;

    private final AgentDao agentDao;

    private final TrackedObjectDao trackedObjectDao;

    private final MessageRunDao messageRunDao;

    private final CpiClientsDecorator cpiClientsDecorator;

    /**
     * The agent has to be resolved first, because both CPI calls and every database search take it
     * or its id. The package's technical name, displayed name and external id then feed the
     * artifact lookup.
     */
    public CpiHelperIntegrationResponse getDataForCpiHelperIntegration(CpiHelperIntegrationRequest request, String organizationId) {
        log.debug("#getDataForCpiHelperIntegration(CpiHelperIntegrationRequest request, String organizationId): {}, {}", request, organizationId);
        boolean batchMode = false;
        Agent agent = findAgent(request.getSystemId(), request.getTenantHost(), organizationId, batchMode);
        IntegrationPackage integrationPackage = cpiClientsDecorator.getIntegrationPackageByTechnicalName(agent, request.getPackageTechnicalName());

        TrackedObjectType objectType = getObjectType(request.getObjectType());
        // A resource type is parsed only when the field is non-empty. When it is set, the tracked
        // object is searched under the resource type, while the freshness check uses the parent
        // artifact's tracked object.
        TrackedObjectType resourceObjectType = StringUtils.isNotEmpty(request.getResourceObjectType()) ? getObjectType(request.getResourceObjectType()) : null;

        CpiIntegrationObjectData cpiArtifact = cpiClientsDecorator.getCpiArtifact(agent, integrationPackage.getTechnicalName(), integrationPackage.getDisplayedName(),
                integrationPackage.getExternalId(), request.getArtifactTechnicalName(), objectType);

        if (cpiArtifact == null) {
            throw new ApplicationException(String.format("Can't find %s '%s'", objectType, request.getArtifactTechnicalName()));
        }

        String fullName = request.getFullName();
        // The full name is searched under the resource type if one was given, and otherwise under
        // the artifact's own type.
        TrackedObject trackedObject = findTrackedObject(fullName, resourceObjectType != null ? resourceObjectType : objectType, agent.getId(), organizationId, batchMode);

        boolean needToSynchronize = false;
        String warningMessage = null;

        if (trackedObject != null) {
            final Date trackedObjectLastChangeDate;
            // For a resource, the date that counts is the parent's last change date. The parent is
            // found by the artifact technical name and the artifact type, and a missing parent is
            // an error even though the resource itself was found.
            if (resourceObjectType != null) {
                TrackedObject parentTrackedObject = findTrackedObject(request.getArtifactTechnicalName(), objectType, agent.getId(), organizationId, batchMode);
                if (parentTrackedObject == null) {
                    throw new ApplicationException(String.format("Can't find parent object (%s) by name %s", objectType, request.getArtifactTechnicalName()));
                }
                trackedObjectLastChangeDate = parentTrackedObject.getLastChangeDate();
            } else {
                trackedObjectLastChangeDate = trackedObject.getLastChangeDate();
            }

            // The comparison is strict, so equal dates do not require synchronizing. For example,
            // an artifact modified at 10:05 against a stored change at 10:00 sets
            // needToSynchronize and the "was updated" warning.
            if (cpiArtifact.getModificationDate().after(trackedObjectLastChangeDate)) {
                needToSynchronize = true;
                warningMessage = String.format("%s was updated. Please synchronize tracked objects.", fullName);
            }
        } else {
            // A missing tracked object is reported to the caller instead of thrown, and the
            // response then carries a null trackedObject.
            needToSynchronize = true;
            warningMessage = String.format("%s is not found. Please synchronize tracked objects.", fullName);
        }

        IntegrationObject integrationObject = null;
        String testRunId = null;
        // Only the "record-messages" operation on an IFlow fills these two fields. Every other
        // request leaves integrationObject and testRunId null.
        if ("record-messages".equals(request.getOperation()) && TrackedObjectType.CPI_IFLOW.equals(objectType)) {
            integrationObject = findIFlowIntegrationObject(request.getArtifactTechnicalName(), agent.getId(), organizationId, batchMode);
            // A missing integration object is only logged, and the response is still built with a
            // null integrationObject.
            if (integrationObject == null) {
                log.debug("Can't find iflow integration object by agentId {} and name {}", agent.getId(), request.getArtifactTechnicalName());
            }

            testRunId = getTestRunIdByMessageGuid(request.getMessageGuid(), organizationId, batchMode);
        }

        return CpiHelperIntegrationResponse.builder()
                .agent(agent)
                .trackedObject(trackedObject)
                .integrationObject(integrationObject)
                .artifactObjectType(objectType)
                .testRunId(testRunId)
                .needToSynchronize(needToSynchronize)
                .warningMessage(warningMessage)
                .build();
    }

    /**
     * Maps the CPI helper's display labels to tracked object types by exact, case-sensitive match,
     * so "XSLT" becomes MAPPING and "iflow" is rejected. An unlisted label throws
     * IllegalArgumentException, and a null label throws NullPointerException from the string
     * switch.
     */
    private TrackedObjectType getObjectType(String cpiHelperObjectType) {
        switch (cpiHelperObjectType) {
            case "IFlow":
                return TrackedObjectType.CPI_IFLOW;
            case "Value Mapping":
                return TrackedObjectType.VALUE_MAPPING;
            case "Script Collection":
                return TrackedObjectType.SCRIPT_COLLECTION;
            case "Message Mapping":
                return TrackedObjectType.CPI_MESSAGE_MAPPING;
            case "Script":
                return TrackedObjectType.SCRIPT;
            case "XSLT":
                return TrackedObjectType.MAPPING;
            case "Package":
                return TrackedObjectType.PACKAGE;
        }

        throw new IllegalArgumentException(String.format("Object type %s is not supported in Garravan", cpiHelperObjectType));
    }

    private Agent findAgent(String systemId, String tenantHost, String organizationId, boolean batchMode) {
        // The literal "undefined" counts as no system id, so such requests fall back to the host
        // search.
        if (StringUtils.isNotEmpty(systemId) && !"undefined".equals(systemId)) {
            Agent agent = agentDao.getBySystemIdAndOrganizationId(systemId, organizationId, batchMode);
            if (agent == null) {
                throw new ApplicationException(String.format("Can't find agent by systemId %s", systemId));
            }
            return agent;
        } else {
            AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
            agentSearchCriteria.setHost(tenantHost);

            List<Agent> agents = agentDao.searchByCriteria(agentSearchCriteria, batchMode);

            if (CollectionUtils.isEmpty(agents)) {
                throw new ApplicationException(String.format("Can't find agent by host %s", tenantHost));
            }

            // The host has to identify exactly one agent: no match and several matches both throw,
            // and only a single match is returned.
            if (CollectionUtils.size(agents) > 1) {
                throw new ApplicationException(String.format("Found %d agents with host %s", CollectionUtils.size(agents), tenantHost));
            }

            return agents.get(0);
        }
    }

    /**
     * Searches only the latest, non-deleted version with this name and type on the agent. No match
     * returns null, and two or more matches throw, because the caller would not know which one to
     * use.
     */
    private TrackedObject findTrackedObject(String technicalName, TrackedObjectType objectType, String agentId, String organizationId, boolean batchMode) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setAgentId(agentId);
        trackedObjectSearchCriteria.setObjectNames(Collections.singletonList(technicalName));
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(objectType));
        trackedObjectSearchCriteria.setIsLastObjects(true);
        trackedObjectSearchCriteria.setIsDeleted(false);

        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);

        if (CollectionUtils.isEmpty(trackedObjects)) {
            return null;
        }

        if (CollectionUtils.size(trackedObjects) > 1) {
            throw new ApplicationException(String.format("Found %d %s tracked objects by agentId %s and name %s", CollectionUtils.size(trackedObjects), objectType, agentId, technicalName));
        }

        return trackedObjects.get(0);
    }

    private IntegrationObject findIFlowIntegrationObject(String iflowName, String agentId, String organizationId, boolean batchMode) {
        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setAgentId(agentId);
        integrationObjectSearchCriteria.setTechnicalName(iflowName);
        integrationObjectSearchCriteria.setObjectType(IntegrationObjectType.IFLOW);
        // Object data and the recording configuration are requested along with the object, which
        // keeps the single non-deleted iflow ready for the response. No match gives null, and
        // duplicates throw.
        integrationObjectSearchCriteria.setInitObjectData(true);
        integrationObjectSearchCriteria.setInitRecordingConfiguration(true);
        integrationObjectSearchCriteria.setDeleted(false);

        List<IntegrationObject> integrationObjects = integrationObjectService.searchByCriteria(integrationObjectSearchCriteria, batchMode);

        if (CollectionUtils.isEmpty(integrationObjects)) {
            return null;
        }

        if (CollectionUtils.size(integrationObjects) > 1) {
            throw new ApplicationException(String.format("Found %d iflow integration objects by agentId %s and name %s", CollectionUtils.size(integrationObjects), agentId, iflowName));
        }

        return integrationObjects.get(0);
    }

    private String getTestRunIdByMessageGuid(String messageGuid, String organizationId, boolean batchMode) {
        // An empty or null message GUID skips the search and yields a null test run id.
        if (StringUtils.isEmpty(messageGuid)) {
            return null;
        }
        String testRunId = null;
        MessageRunSearchCriteria messageRunSearchCriteria = new MessageRunSearchCriteria(organizationId);
        messageRunSearchCriteria.setExternalMessageIds(Collections.singletonList(messageGuid));
        List<MessageRun> messageRuns = messageRunDao.searchByCriteria(messageRunSearchCriteria, batchMode);
        // If several message runs share the GUID, the test run id of the first one in the order
        // the DAO returns is used, and no run gives null.
        if (CollectionUtils.isNotEmpty(messageRuns)) {
            testRunId = messageRuns.get(0).getTestRunId();
        }
        return testRunId;
    }
}
